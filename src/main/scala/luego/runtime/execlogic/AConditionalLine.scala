/*
 * Declares the abstract base type for lines stored in a Conditional, extended by ConditionalLine
 * and OtherwiseLine.
 */
package luego
package runtime
package execlogic

abstract class AConditionalLine

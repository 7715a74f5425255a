/*
 * Abstract marker for numeric expressions; it adds no members to Exp.
 */
package luego
package runtime
package execlogic

abstract class NumericE extends Exp

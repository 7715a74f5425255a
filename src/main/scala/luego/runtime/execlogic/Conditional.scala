/*
 * Defines an expression node holding an ordered List of lines, each a ConditionalLine or an
 * OtherwiseLine.
 */
package luego
package runtime
package execlogic

final case class Conditional(lines: List[AConditionalLine]) extends Exp

/*
 * Defines a Conditional line that pairs a condition expression with a value expression.
 */
package luego
package runtime
package execlogic

final case class ConditionalLine(cond: Exp, value: Exp)
  extends AConditionalLine

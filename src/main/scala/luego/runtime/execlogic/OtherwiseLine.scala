/*
 * Defines a Conditional line that holds a value expression but no condition.
 */
package luego
package runtime
package execlogic

final case class OtherwiseLine(value: Exp)
  extends AConditionalLine

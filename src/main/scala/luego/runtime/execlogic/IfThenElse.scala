/*
 * Defines an immutable expression node with three sub-expressions: ifCond, thenVal and elseVal.
 */
package luego
package runtime
package execlogic

final case class IfThenElse(ifCond: Exp, thenVal: Exp, elseVal: Exp) extends Exp

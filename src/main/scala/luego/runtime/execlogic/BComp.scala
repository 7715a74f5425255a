/*
 * Boolean-expression node that pairs two Exp operands with one CompOp and holds no evaluation
 * logic.
 */
package luego.runtime.execlogic

import luego.enums.Operators._

case class BComp(l: Exp, op: CompOp, r: Exp) extends BoolExp

/*
 * Data-only BoolExp node that holds two Exp operands and the CompOp joining them.
 */
package luego.runtime.execlogic

import luego.enums.Operators._

case class SComp(l: Exp, op: CompOp, r: Exp) extends BoolExp

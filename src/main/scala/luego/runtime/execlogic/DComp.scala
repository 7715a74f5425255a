/*
 * Same shape as BComp: a left Exp, a CompOp and a right Exp, held as a BoolExp data node.
 */
package luego.runtime.execlogic

import luego.enums.Operators._

case class DComp(l: Exp, op: CompOp, r: Exp) extends BoolExp

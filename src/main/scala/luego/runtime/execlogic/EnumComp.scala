/*
 * BoolExp node with two Exp operands and a CompOp, and also a StringEnumType, which makes it the
 * only comparison node here that carries a type.
 */
package luego.runtime.execlogic

import luego.enums.Operators._
import luego.types.StringEnumType

case class EnumComp(`type`: StringEnumType, l: Exp, op: CompOp, r: Exp) extends BoolExp

/*
 * Node pairing two operand expressions with an arithmetic operator and a NumericExt type.
 */
package luego.runtime.execlogic

import luego.enums.Operators.ArithmOp
import luego.types.NumericExt

case class ArrBinAr(l: Exp, `type`: NumericExt, op: ArithmOp, r: Exp) extends NumericE

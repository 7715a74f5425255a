/*
 * Numeric node holding two operand expressions and an arithmetic operator, with no type field.
 */
package luego.runtime.execlogic

import luego.enums.Operators.ArithmOp

case class BinAr(l: Exp, op: ArithmOp, r: Exp) extends NumericE

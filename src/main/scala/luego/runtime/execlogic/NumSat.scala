/*
 * Numeric node carrying a list of condition expressions and an expected Boolean.
 */
package luego.runtime.execlogic

case class NumSat(conds: List[Exp], expect: Boolean) extends NumericE

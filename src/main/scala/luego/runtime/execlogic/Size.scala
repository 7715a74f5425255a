/*
 * NumericE expression node over the collection operand coll; unlike Mean, Prod and Sum, it carries
 * no NumericExt type.
 */
package luego.runtime.execlogic

final case class Size(coll: Exp) extends NumericE

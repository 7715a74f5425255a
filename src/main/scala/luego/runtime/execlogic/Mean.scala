/*
 * NumericE expression node holding a NumericExt type tag and the collection operand coll.
 */
package luego.runtime.execlogic

import luego.types.NumericExt

final case class Mean(`type`: NumericExt, coll: Exp) extends NumericE

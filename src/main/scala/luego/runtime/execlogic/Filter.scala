/*
 * Expression node with a collection, one named parameter carrying an optional type, and a body
 * expression.
 */
package luego.runtime.execlogic

import luego.types.LGType

final case class Filter(coll: Exp, param: String, actualTypeOpt: Option[LGType], filter: Exp) extends Exp

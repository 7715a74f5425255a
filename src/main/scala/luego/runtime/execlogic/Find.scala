/*
 * Immutable expression node: a collection, one parameter name, an optional LGType and a find
 * expression.
 */
package luego.runtime.execlogic

import luego.types.LGType

final case class Find(
  coll: Exp, param: String, actualTypeOpt: Option[LGType], find: Exp
) extends Exp

/*
 * Expression node with a collection, two named parameters each carrying its own optional type, and
 * a body expression.
 */
package luego.runtime.execlogic

import luego.types.LGType

final case class FilterDict(coll: Exp,
                         param1: String, actualTypeOpt1: Option[LGType],
                         param2: String, actualTypeOpt2: Option[LGType],
                         filter: Exp)
  extends Exp

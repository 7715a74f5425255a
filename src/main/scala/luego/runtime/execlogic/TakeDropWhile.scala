/*
 * One expression node serves both variants, and the isTake flag selects which one.
 */
package luego.runtime.execlogic

import luego.types.LGType

final case class TakeDropWhile(coll: Exp, param: String, actualTypeOpt: Option[LGType], e: Exp, isTake: Boolean) extends Exp

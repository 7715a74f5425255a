/*
 * Count is an immutable expression node holding a collection expression, one typed parameter, and
 * a lambda body.
 */
package luego.runtime.execlogic

import luego.types.LGType

final case class Count(coll: Exp, param1: String, type1: LGType, lambda: Exp) extends Exp

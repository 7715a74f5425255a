/*
 * ForAll is an expression node with the same field layout as Count: collection, typed parameter,
 * lambda.
 */
package luego.runtime.execlogic

import luego.types.LGType

final case class ForAll(coll: Exp, param1: String, type1: LGType, lambda: Exp) extends Exp

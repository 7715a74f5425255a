/*
 * Immutable expression node carrying a collection, two parameter names, a functor and a
 * CollectionTypeC.
 */
package luego.runtime.execlogic

import luego.types.CollectionTypeC

case class DictMap(coll: Exp, param1: String, param2: String, functor: Exp, collBType: CollectionTypeC) extends Exp

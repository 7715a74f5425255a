/*
 * Expression node bundling a collection expression, a parameter name, a functor expression and a
 * CollectionTypeC.
 */
package luego.runtime.execlogic

import luego.types.CollectionTypeC

case class FunctorMap(coll: Exp, param: String, functor: Exp, collBType: CollectionTypeC) extends Exp

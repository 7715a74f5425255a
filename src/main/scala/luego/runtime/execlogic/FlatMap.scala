/*
 * Expression node with a collection, parameter name, bind expression, CollectionTypeC and an
 * optional filter expression.
 */
package luego.runtime.execlogic

import luego.types.CollectionTypeC

final case class FlatMap(
  coll: Exp,
  param: String,
  bind: Exp,
  collBType: CollectionTypeC,
  filter: Option[Exp]
) extends Exp

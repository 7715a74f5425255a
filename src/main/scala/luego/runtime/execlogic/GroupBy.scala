/*
 * Expression node with a collection, one untyped parameter name, and a grouping expression.
 */
package luego.runtime.execlogic

final case class GroupBy(coll: Exp, param: String, groupBy: Exp) extends Exp

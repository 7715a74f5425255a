/*
 * Immutable Exp node holding a collection expression, one parameter name and a partition
 * expression.
 */
package luego
package runtime
package execlogic

final case class Partition(coll: Exp, param: String, partition: Exp) extends Exp

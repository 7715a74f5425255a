/*
 * Same fields as ReduceL, but a distinct case class, so equality and pattern matches separate
 * them.
 */
package luego
package runtime
package execlogic

final case class ReduceOptL(coll: Exp, param1: String, param2: String, lambda: Exp) extends ReduceE

/*
 * ReduceE node holding a collection expression, two parameter names and the lambda body using
 * them.
 */
package luego
package runtime
package execlogic

final case class ReduceL(coll: Exp, param1: String, param2: String, lambda: Exp) extends ReduceE

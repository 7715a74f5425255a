/*
 * ReduceE node holding a collection expression, two parameter names and a lambda body over them.
 */
package luego
package runtime
package execlogic

final case class SortWith(coll: Exp, param1: String, param2: String, lambda: Exp) extends ReduceE

/*
 * ReduceE node pairing a collection expression with a function name given as a string.
 */
package luego
package runtime
package execlogic

final case class ReduceFun(coll: Exp, funName: String) extends ReduceE

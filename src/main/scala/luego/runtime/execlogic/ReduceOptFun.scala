/*
 * ReduceOptFun is an expression node pairing a collection expression with a function referenced by
 * name, not by lambda.
 */
package luego.runtime.execlogic

final case class ReduceOptFun(coll: Exp, funName: String) extends ReduceE

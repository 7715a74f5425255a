/*
 * Defines a FoldE node that carries a collection expression, a seed expression and a function
 * name.
 */
package luego.runtime.execlogic

final case class FoldFun(coll: Exp, seed: Exp, funName: String) extends FoldE

/*
 * FoldL is an expression node holding a collection, a seed expression, two untyped parameter
 * names, and a lambda body.
 */
package luego.runtime.execlogic

final case class FoldL(coll: Exp, seed: Exp, param1: String, param2: String, lambda: Exp) extends FoldE

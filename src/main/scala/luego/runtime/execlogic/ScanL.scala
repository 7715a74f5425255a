/*
 * Defines an expression node that holds a collection expression, a seed expression, two parameter
 * names and a lambda body.
 */
package luego.runtime.execlogic

final case class ScanL(coll: Exp, seed: Exp, param1: String, param2: String, lambda: Exp) extends Exp

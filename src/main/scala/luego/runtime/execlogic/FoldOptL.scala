/*
 * Defines a FoldE node with an option expression, a default expression, one parameter name and a
 * lambda body.
 */
package luego.runtime.execlogic

final case class FoldOptL(option: Exp, default: Exp,
                            param1: String,
                            lambda: Exp) extends FoldE

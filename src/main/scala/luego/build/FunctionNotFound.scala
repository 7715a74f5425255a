/*
 * Reports a function identifier that is unknown, with the expression's position suffix.
 */
package luego
package build

import parsing.LuegoAst._

final case class FunctionNotFound(funId: String, exp: Exp) extends ExpSemanticError {
  override def toString = s"The function '$funId' is unknown.${positionSuffix(exp)}"
}

/*
 * Base for semantic errors tied to an expression, taking their position from it.
 */
package luego.build

import luego.build.parsing.LuegoAst.Exp
import luego.build.parsing.Position

abstract class ExpSemanticError extends SemanticError {
  def exp: Exp
  override def positionOpt: Option[Position] = exp.position
}

/*
 * Syntax error without a component, whose message ends with the position's line and column.
 */
package luego.build

import luego.build.parsing.Position

final case class SyntacticError(msg: String, position: Position) extends BuildError {
  override def toString: String =
    s"Syntax error: $msg at ${position.line}:${position.column}"
}

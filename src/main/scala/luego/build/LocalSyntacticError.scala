/*
 * Syntax error scoped to a named component, whose message ends with the position's line and
 * column.
 */
package luego.build

import luego.build.parsing.Position

final case class LocalSyntacticError(component: String, msg: String, position: Position) extends BuildError {
  override def toString: String =
    s"In component $component, syntax error: $msg at ${position.line}:${position.column}"
}

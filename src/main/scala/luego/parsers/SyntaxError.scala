package luego.parsers

import luego.build.parsing.Position

/**
 * A syntax error found by LuegoParser, located at the offending token (1-based line and column).
 */
final case class SyntaxError(message: String, position: Position) {
  def getMessage: String = message
  def getPosition: Position = position
}

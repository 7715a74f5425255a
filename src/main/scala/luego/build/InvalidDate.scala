package luego.build

import luego.build.parsing.LuegoAst.*

/**
 * Date that could not be built, with the error that caused it
 */
final case class InvalidDate(e: Throwable, exp: Exp) extends ExpSemanticError:
  /**
   * If the Throwable has a null message, interpolation prints the word "null".
   */
  override def toString: String = s"Invalid date: ${e.getMessage}${positionSuffix(exp)}"

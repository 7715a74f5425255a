/*
 * Models a parse outcome as a success holding a value or a non-empty list of syntax errors, each
 * renderable as plain or pretty-printed text.
 */
package luego.build.parsing

import luego.parsers.SyntaxError
import luego.utils.PPrintUtility

sealed abstract class ParseResult[+T] {}

final case class ParseSuccess[+T](exp: T) extends ParseResult[T] {
  override def toString: String = "Parsing success: " + exp.toString
}

/**
 * Head plus tail keeps the error list non-empty by construction.
 */
final case class ParseError(head: SyntaxError, tail: List[SyntaxError])
    extends ParseResult[Nothing] {

  def errors = head :: tail

  override def toString: String = {
    errors
      .map(e =>
        s"Syntax error at ${e.getPosition.line}:${e.getPosition.column} = ${e.getMessage}")
      .mkString("\n")
  }
}

object ParseResult {
  /**
   * Failures print one pretty-printed error per line.
   */
  def prettyString[T](res: ParseResult[T]): String =
    res match {
      case ParseSuccess(e) => PPrintUtility.prettyString(e)
      case pe: ParseError =>
        pe.errors.map(PPrintUtility.prettyString(_))
          .mkString("\n")
    }
}

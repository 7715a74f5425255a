/*
 * Reports a function name with several candidates, listing them comma-separated before the
 * expression's position suffix.
 */
package luego
package build

import parsing.LuegoAst._

final case class AmbiguousFunctionName(funId: String, alternatives: List[String], exp: Exp) extends ExpSemanticError {
  override def toString = s"The function name '$funId' is ambiguous. The following alternatives have been found: ${alternatives.mkString(", ")}.${positionSuffix(exp)}"
}

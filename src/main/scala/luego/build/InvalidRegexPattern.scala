/*
 * Semantic error for a pattern string that is not a valid regex, located by the chunk containing
 * it.
 */
package luego.build

import luego.build.parsing.LuegoAst.Chunk

final case class InvalidRegexPattern(pattern: String, typeName: String, chunk: Chunk) extends SemanticError {
  override def toString: String = s"String is not a valid regex pattern: '$pattern'${positionSuffix(chunk)}"
}

/*
 * Wraps a free-form message as a SemanticError with a fixed prefix and trailing period.
 */
package luego.build

final case class GenericSemanticError(
    message: String
) extends SemanticError {

  override def toString: String =
    s"Semantic error: $message."

}

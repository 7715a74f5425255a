/*
 * Reports a type name that cannot be resolved, optionally with the chunk that used it.
 */
package luego.build

import luego.build.parsing.LuegoAst.Chunk

final case class UnknownType(
    typeName: String,
    chunk: Option[Chunk] = None
) extends SemanticError {

  override def toString: String =
    // The Option itself is interpolated, so the text shows Some(...) or None.
    s"The type '$typeName' cannot be found and is used in $chunk"

}

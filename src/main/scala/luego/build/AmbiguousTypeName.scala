/*
 * Reports a type name matching several types, listing their names comma-separated, then appending
 * positionSuffix of the chunk.
 */
package luego.build

import luego.build.parsing.LuegoAst.Chunk
import luego.types.LGType

final case class AmbiguousTypeName(typeName: String, possibleTypes: Seq[LGType], chunk: Chunk) extends SemanticError {
  override def toString: String = s"The type '${typeName}' is ambiguous. It could be either: ${possibleTypes.map(_.name).mkString(", ")}.${positionSuffix(chunk)}"
}

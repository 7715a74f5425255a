/*
 * Reports a name used as a collection type in a type name when it is not a collection type.
 */
package luego.build

import luego.build.parsing.LuegoAst.Chunk
import luego.build.parsing.Position

final case class UnknownCollType(coll: String, typeName: String, chunk: Option[Chunk] = None) extends SemanticError {
  override def toString: String = s"$coll is not a collection type, used in type '$typeName' in $chunk"
  /**
   * No chunk, or a chunk without a position, gives None.
   */
  override def positionOpt: Option[Position] = chunk.flatMap(_.position)
}

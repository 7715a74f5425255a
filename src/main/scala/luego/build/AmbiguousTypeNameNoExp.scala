/*
 * Reports an ambiguous type name with comma-separated candidates but holds no AST node, so adds no
 * positionSuffix.
 */
package luego.build

import luego.types.LGType

final case class AmbiguousTypeNameNoExp(typeName: String, possibleTypes: Seq[LGType]) extends SemanticError {
  override def toString: String = s"The type '${typeName}' is ambiguous. Could be ${possibleTypes.map(_.name).mkString(", ")}"
}

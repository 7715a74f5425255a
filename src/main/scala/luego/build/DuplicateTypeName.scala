/*
 * Build error reporting a type name declared twice within one named type package.
 */
package luego.build

final case class DuplicateTypeName(typePackage: String, duplicate: String) extends SemanticError {
  override def toString(): String =
    s"In type package '$typePackage', there is a duplicate type name '$duplicate'"
}

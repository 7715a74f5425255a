/*
 * Reports a type declared as a subtype of a parent type that cannot be found, naming the package,
 * type and parent.
 */
package luego.build

final case class ObjectParentTypeNotFound(
    typePackage: String,
    objectTypeName: String,
    parentTypeName: String
) extends SemanticError {

  override def toString(): String =
    s"In type package '$typePackage', type '$objectTypeName' is defined as a subtype of the unknown type '$parentTypeName'"

}

/*
 * Reports a type package, named by the field, that cannot be found.
 */
package luego.build

final case class UnknownTypePackage(typePackageName: String)
    extends SemanticError {

  override def toString: String =
    s"The type package '$typePackageName' cannot be found."

}

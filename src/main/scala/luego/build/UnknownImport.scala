/*
 * Error for a type package that imports a path which cannot be found.
 */
package luego.build

final case class UnknownImport(importPath: String, typePackageName: String) extends BuildError {
  override def toString: String =
    s"The type package '$typePackageName' imports '$importPath', which cannot be found."
}

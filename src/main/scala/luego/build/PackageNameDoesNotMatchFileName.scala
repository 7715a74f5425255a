/*
 * Semantic error describing a type package whose name differs from the name of its file.
 */
package luego.build

final case class PackageNameDoesNotMatchFileName(packageName: String, fileName: String) extends SemanticError {
  override def toString(): String =
    s"Type package '$packageName' does not match file name $fileName"
}

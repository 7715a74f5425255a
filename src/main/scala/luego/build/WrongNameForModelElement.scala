/*
 * Build error whose message names the model and quotes the offending element path.
 */
package luego
package build

final case class WrongNameForModelElement(modelPath: String, elementPath: String) extends BuildError {
  override def toString = s"In model $modelPath, there are invalid characters at path '$elementPath'"
}

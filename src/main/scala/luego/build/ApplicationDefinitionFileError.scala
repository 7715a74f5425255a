/*
 * Build error that holds one message string and adds no members.
 */
package luego
package build

final case class ApplicationDefinitionFileError(msg : String) extends BuildError

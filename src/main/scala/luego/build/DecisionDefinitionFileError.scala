/*
 * Build error holding a decision's name and a definition-file message.
 */
package luego.build

final case class DecisionDefinitionFileError(decision: String, msg: String) extends BuildError

/*
 * Build error collecting a decision's parameter problems into one comma-joined message.
 */
package luego.build

final case class DecisionParamError(decision: String, messages: List[String]) extends BuildError:
  override def toString: String = s"Error with parameters of decision '$decision': ${messages.mkString(", ")}"

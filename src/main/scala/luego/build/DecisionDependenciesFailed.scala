/*
 * Build error for a decision whose used decisions failed; the message lists them comma-separated.
 */
package luego.build

final case class DecisionDependenciesFailed(decision: String, adjacentDecisions: List[String]) extends BuildError:
  override def toString: String =
    s"Decision $decision could not be built due to failures in used decisions: ${adjacentDecisions.mkString(", ")}"

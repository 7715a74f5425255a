/*
 * Wraps another build error with model and node names, reusing its position and embedding its text
 * in the message.
 */
package luego.build

import luego.build.parsing.Position

final case class DecisionNodeError(model: String, node: String, error: BuildError) extends BuildError:
  override def positionOpt: Option[Position] = error.positionOpt
  override def toString: String              = s"In decision model '$model', the node '$node' has an error: ${error.toString}"

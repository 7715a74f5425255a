/*
 * Record of a decision node's alias, output, type and dependency names.
 */
package luego.runtime.application

case class DecisionNodeInfo(
  node: String,
  alias: Option[String],
  output: String,
  nodeType: String,
  dependsOn: List[String]
)

/*
 * Converts each decision node's typed expression into an executable expression, starting at the
 * model's default output node and transforming a node's children before the node itself. The
 * results collect in one shared mutable map keyed by node, which is returned as an immutable map.
 */
package luego.build.decisions

import luego.build.semantic.TypedAst
import luego.build.transform.Transformer
import luego.runtime.execlogic.Exp

import scala.collection.mutable

object TransformDecModel {

  def transformModel(model: DTDecisionModel, typedExpressions: Map[DecisionNode, TypedAst.Exp]): Map[DecisionNode, Exp] = {
    val teOpt = typedExpressions.get(model.defaultOutputNode)
    assert(teOpt.isDefined)
    implicit val expressions: Map[DecisionNode, TypedAst.Exp] = typedExpressions
    val exprMap = new mutable.HashMap[DecisionNode, Exp]()

    transformRec(teOpt.get, Some(model.defaultOutputNode), exprMap)
    exprMap.toMap
  }

  def transformRec(expr: TypedAst.Exp, nodeOpt: Option[DecisionNode], expressionMap: mutable.HashMap[DecisionNode, Exp])(implicit typedExpressions: Map[DecisionNode, TypedAst.Exp]): Exp = {
    //transform children nodes recursively
    nodeOpt match { case Some(node) =>
      // Every child node must have an entry in the implicit typed-expression map. Each child's
      // result is stored in the map, and its return value is not used.
      node.childrenNodes.foreach { c =>  transformRec(typedExpressions.get(c).get, Some(c), expressionMap) }
    case None =>
    }
    val res = Transformer.transformRec(expr)
    // With no node given, the transformed expression is returned but not recorded in the map.
    if(nodeOpt.isDefined){
      expressionMap.put(nodeOpt.get, res)
    }
    res
  }

}

/*
 * Represents compiled decisions of two kinds behind the shared ADecision contract: DTFunction, a
 * single body expression, and DTDecisionModel, a tree of decision nodes fed by input info nodes.
 * Each companion apply builds the instance and registers it in its package as a callable function,
 * so constructing through apply is what makes a decision callable by name. DTDecisionModel fills
 * its node-lookup and predecessor-count maps only when a query first needs them; those maps back
 * the topological ordering and the per-node lookups.
 */
package luego.build.decisions

import luego.build.BuildError
import luego.build.LuegoBuildService
import luego.build.parsing.LuegoAst
import luego.build.semantic.TypeContext
import luego.graph.algo.TopologicalSort
import luego.runtime.execlogic.Exp
import luego.types.{DMAsFunction, DataModel, DecisionAsFunction, FunctionType, ImportsDef, LGType, LuegoPackage}

import scala.collection.mutable
import scalaz.ValidationNel

sealed trait ADecision {
  def name: String
  def description: Option[String]
  def exposable: Boolean
  def dataModel: DataModel
  def pack: LuegoPackage
  def signature: FunctionType
  def inputParams: List[(String, LGType)]
  // name, alias, type
  def inputParamsWithAliases: List[(String, Option[String], LGType)]
  def outputType: LGType
  // package, imported name
  def imports: List[(LuegoPackage, String)]
  def usedDecisions: List[String]
  def fileLocation: Option[String]

  /**
   * Joins the package name and the decision name with a dot, e.g. package "p" and name "d" give
   * "p.d".
   */
  def fullName: String = pack.name + "." + name
}

case class DTFunction private (name: String, description: Option[String], exposable: Boolean, pack: LuegoPackage, dataModel: DataModel, outputType: LGType, inputParamsWithAliases: List[(String, Option[String], LGType)], imports: List[(LuegoPackage, String)], body: String, bodyExpRes: ValidationNel[BuildError, (Exp, LuegoAst.Exp, LGType)], usedDecisions: List[String], fileLocation: Option[String]) extends ADecision {
  /**
   * Parameter types keep the order of inputParamsWithAliases, and the result is the declared
   * outputType, not the type inferred for the body.
   */
  val signature = FunctionType(inputParams.map(p => p._2).toList, outputType)

  override def toString: String = s"DTFunction: $fullName"

  override def inputParams: List[(String, LGType)] = inputParamsWithAliases.map(p => (p._1, p._3))
}

object DTFunction {
  def apply(name: String, description: Option[String], exposable: Boolean, pack: LuegoPackage, dataModel: DataModel, outputType: LGType, inputParamsWithAliases: List[(String, Option[String], LGType)], imports: List[(LuegoPackage, String)], body: String, usedDecisions: List[String], fileLocation: Option[String]): DTFunction = {

    // The decision's own package goes first as a wildcard import, so names from the same package
    // resolve without an explicit import.
    implicit lazy val importsDef: ImportsDef = ImportsDef((pack, "*") :: imports.toList)
    // Aliases are dropped here, so the body is typed against parameter names only; if two
    // parameters share a name, toMap keeps the last.
    val typeContext = TypeContext(inputParamsWithAliases.map(t => (t._1, t._3)).toMap)
    val bodyExpRes: ValidationNel[BuildError, (Exp, LuegoAst.Exp, LGType)] = LuegoBuildService.buildExpressionWithType(body, typeContext, fileLocation)
    val f = new DTFunction(name, description, exposable, pack, dataModel, outputType, inputParamsWithAliases, imports, body, bodyExpRes, usedDecisions, fileLocation)
    // The function is registered only when the body compiled, using the runtime Exp; on failure
    // the errors stay in bodyExpRes for the caller to inspect.
    bodyExpRes.foreach {
      expTypePair => pack.registerFunction(DecisionAsFunction(pack, f.name, f.inputParams.toList, outputType, expTypePair._1))
    }

    f
  }
}

class DTDecisionModel private (val name: String, val description: Option[String], val exposable: Boolean, val pack: LuegoPackage, val dataModel: DataModel, val outputNodes: List[DecisionNode],
                  val inputNodes: List[InfoNode], val imports: List[(LuegoPackage, String)], val usedDecisions: List[String], val fileLocation: Option[String]) extends ADecision {

  // the root node is the head of outputNodes
  val defaultOutputNode: DecisionNode = outputNodes.head

  val inputParams = inputNodes.map(in => (in.name, in.declaredType))
  val inputParamsWithAliases = inputNodes.map(in => (in.name, in.alias, in.declaredType))

  val signature = FunctionType(inputParams.map(p => p._2), defaultOutputNode.declaredType)

  /**
   * Both maps stay null until initMaps runs; getNodesTopologicallySorted, getNumberOfPredecessors
   * and getDecisionNode call it on first use.
   */
  var nodeMap: mutable.HashMap[String, DecisionNode] = null
  var nodeNumPredecessorsMap: mutable.Map[String, Int] = null

  override def toString: String = s"DTDecisionModel: $fullName"

  override def outputType: LGType = defaultOutputNode.declaredType

  def signature(node: DecisionNode) = FunctionType(inputParams.map(p => p._2), node.declaredType)

  /**
   * Yields (child, parent) pairs, listing deeper links first: root R with child A whose child is B
   * gives [(B,A), (A,R)]; a node reached through two parents is listed once per path.
   */
  def getLinkPairs: List[(String, String)] = {
    def getAllLinksRec(parent: DecisionNode): List[(String, String)] = {
      parent.childrenNodes.flatMap(elt => getAllLinksRec(elt)) ::: parent.childrenNodes.map(c => (c.name, parent.name))
    }

    getAllLinksRec(defaultOutputNode)
  }

  def getNodesTopologicallySorted: List[DecisionNode] = {
    if(nodeMap == null){
      initMaps()
    }
    // Edges follow childrenNodes, and the result of topoSort is unwrapped with get, so a failed
    // sort surfaces as an exception.
    TopologicalSort.topoSort[DecisionNode](nodeMap.values.toList, _.childrenNodes).get.reverse
  }

  /**
   * Adds one to an existing count, otherwise stores v as the starting count.
   */
  private def incrParentCountOr(n: DecisionNode, v: Int): Unit = {
    nodeNumPredecessorsMap.get(n.name) match {
      case Some(count) => nodeNumPredecessorsMap.put(n.name, count + 1)
      case None => nodeNumPredecessorsMap.put(n.name, v)
    }
  }

  /**
   * Nodes are keyed by name, and a node reachable along several paths is revisited, so counts are
   * per path: in R→A→C, R→B→C, C→D, both C and D get 2.
   */
  private def populateMapRecursively(ge: DecisionNode): Unit = {

    nodeMap.put(ge.name, ge)
    for {
      c <- ge.childrenNodes
    } {

      // incrementing the predecessor count for child node
      incrParentCountOr(c, 1)

      populateMapRecursively(c)
    }
  }

  def initMaps(): Unit = {
    nodeMap = mutable.HashMap[String, DecisionNode]()
    // a map from node id to the number of predecessors
    nodeNumPredecessorsMap = mutable.Map[String, Int]()

    // Seeds the root at 0 so it has an entry even though no node lists it as a child.
    incrParentCountOr(defaultOutputNode, 0)
    populateMapRecursively(defaultOutputNode)
  }

  /**
   * Returns None for names not reachable from the root.
   */
  def getNumberOfPredecessors(id: String): Option[Int] = {
    if(nodeMap == null){
      initMaps()
    }
    nodeNumPredecessorsMap.get(id)
  }

  def getDecisionNode(id: String): Option[DecisionNode] = {
    if(nodeMap == null){
      initMaps()
    }
    nodeMap.get(id)
  }

  /**
   * Counts edges on the longest path from the root: a lone root gives 0, R→A→B gives 2.
   */
  def getDepth: Int = {
    def recur(node: DecisionNode, depth: Int): Int = {
      if(node.childrenNodes.isEmpty){
        depth
      }
      else{
        node.childrenNodes.map(x => recur(x, depth+1)).max
      }
    }
    recur(defaultOutputNode, 0)
  }

  /**
   * Computes the same longest-path edge count as getDepth.
   */
  def getRuntimeDepth: Int = {
    def recur(node: DecisionNode, depth: Int): Int = {
      if(node.childrenNodes.isEmpty){
        depth
      }
      else{
        node.childrenNodes.map(x => recur(x, depth+1)).max
      }
    }
    recur(defaultOutputNode, 0)
  }

  def getRoot: DecisionNode = defaultOutputNode
}

object DTDecisionModel {
  def apply(name: String, description: Option[String], exposable: Boolean, pack: LuegoPackage, dataModel: DataModel, root: DecisionNode, outputNodes: List[DecisionNode],
            inputNodes: List[InfoNode], imports: List[(LuegoPackage, String)], usedDecisions: List[String], fileLocation: Option[String]): DTDecisionModel = {
    // Root is prepended, so it becomes defaultOutputNode and fixes the registered output type.
    val dm = new DTDecisionModel(name, description, exposable, pack, dataModel, root::outputNodes, inputNodes, imports, usedDecisions, fileLocation)
    pack.registerFunction(DMAsFunction(pack, dm.name, root.name, dm.inputParamsWithAliases, dm.outputType))
    dm
  }
}

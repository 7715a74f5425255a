/*
 * Models a decision tree in which every node has a name, a result type, a logic definition text
 * and the imports that text needs. Info nodes are leaves that stand for named inputs. Compute
 * nodes hold free-form logic over their children. And, Or and AtLeast goals are boolean, and each
 * builds its logic text from its children's names. The companion apply methods let callers pass
 * children as varargs, which are kept in order as the child list.
 */
package luego.build.decisions

import luego.types.{BooleanType, LGType, LuegoPackage}

sealed trait DecisionNode {
  def name: String

  def nodeType: String

  override def toString: String = name

  def childrenNodes: List[DecisionNode]

  def childrenNodeMap: Map[String, DecisionNode]

  /**
   * Keeps every child that is not an InfoNode, so compute nodes and goals count as non-leaf even
   * when they have no children of their own.
   */
  def nonLeafChildren: List[DecisionNode] = childrenNodes.filter(e => !e.isInstanceOf[InfoNode])

  def leafChildrenAsStrings: String = {
    // Renders only InfoNode children as name: type pairs joined by commas, e.g. info children a
    // and b give "a: X, b: Y", where X and Y are their types' names; gives an empty string when
    // there are none.
    childrenNodes.filter(e => e.isInstanceOf[InfoNode]).map(c => s"${c.name}: ${c.declaredType.name}").mkString(", ")
  }

  // final type of the logic
  def declaredType: LGType

  // logic definition of the node
  def logicDefinition: String

  // code imports and scope names
  def imports: List[(LuegoPackage, String)]

}

object DecisionNode {
  /**
   * Shared empty import list for node kinds whose logic text needs no imports.
   */
  val NoImports: Nil.type = Nil
}

// leaf nodes
case class InfoNode(name: String, alias: Option[String], declaredType: LGType) extends DecisionNode {
  override def nodeType: String = "Info"

  override def childrenNodes: List[DecisionNode] = Nil

  override def childrenNodeMap: Map[String, DecisionNode] = Map()

  /**
   * Wraps the name in backticks, the same form the goals use to refer to children in their logic
   * text.
   */
  override def logicDefinition: String = s"`$name`"

  override def imports: List[(LuegoPackage, String)] = DecisionNode.NoImports
}

// compute data using logic defined in language
case class ComputeNode(name: String, declaredType: LGType, logicDefinition: String, imports: List[(LuegoPackage, String)], childrenNodes: List[DecisionNode]) extends DecisionNode {
  override def nodeType: String = "Compute"

  /**
   * Keyed by child name; if two children share a name, toMap keeps the later one.
   */
  override def childrenNodeMap: Map[String, DecisionNode] = childrenNodes.map(x => x.name -> x).toMap
}

object ComputeNode {
  def apply(name: String, outputType: LGType, logicDefinition:String, imports: List[(LuegoPackage, String)], children: DecisionNode*): ComputeNode = {
    new ComputeNode(name, outputType,logicDefinition, imports, children.toList)
  }
}

case class AndGoal(name: String, childrenNodes: List[DecisionNode]) extends DecisionNode {
  override def nodeType: String = "And"

  /**
   * Puts each child's backticked name on its own line after two spaces and a bar, e.g. children a
   * and b give four lines: the header with its brace, "  | `a`", "  | `b`" and "}"; with no
   * children only the header and closing brace remain.
   */
  override def logicDefinition: String = s"all the following are true {\n${childrenNodes.map(c => s"  | `${c.name}`").mkString("\n")}\n}"

  override val declaredType: LGType = BooleanType

  override def childrenNodeMap: Map[String, DecisionNode] = childrenNodes.map(x => x.name -> x).toMap

  override def imports: List[(LuegoPackage, String)] = DecisionNode.NoImports
}

object AndGoal {
  def apply(name: String, children: DecisionNode*): AndGoal = {
    new AndGoal(name, children.toList)
  }
}

case class OrGoal(name: String, childrenNodes: List[DecisionNode]) extends DecisionNode {
  override def nodeType: String = "Or"

  override def logicDefinition: String = s"at least 1 of the following are true {\n${childrenNodes.map(c => s"  | `${c.name}`").mkString("\n")}\n}"

  override def childrenNodeMap: Map[String, DecisionNode] = childrenNodes.map(x => x.name -> x).toMap

  override val declaredType: LGType = BooleanType

  override def imports: List[(LuegoPackage, String)] = DecisionNode.NoImports
}

object OrGoal {
  def apply(name: String, children: DecisionNode*): OrGoal = {
    new OrGoal(name, children.toList)
  }
}

case class AtLeastNGoal(name: String, num: Int, childrenNodes: List[DecisionNode]) extends DecisionNode {
  override def nodeType: String = "AtLeast"

  /**
   * num is written as given and is not checked against the number of children.
   */
  override def logicDefinition: String = s"at least $num of the following are true {\n${childrenNodes.map(c => s"  | `${c.name}`").mkString("\n")}\n}"

  override def childrenNodeMap: Map[String, DecisionNode] = childrenNodes.map(x => x.name -> x).toMap

  override val declaredType: LGType = BooleanType

  override def imports: List[(LuegoPackage, String)] = DecisionNode.NoImports
}

object AtLeastNGoal {
  def apply(name: String, num: Int, children: DecisionNode*): AtLeastNGoal = {
    new AtLeastNGoal(name, num, children.toList)
  }
}

package luego
package build
package parsing

import luego.types._

/**
 * Ast classes for parsing build files.
 */
object LuegoAst {
  trait Chunk {
    def position: Option[Position]
  }

  trait Exp extends Chunk
  trait Primary extends Exp
  trait Statement extends Chunk

  //--------------------- primary -----------------

  final case class VariableRef(id: String, position: Option[Position] = None) extends Primary
  final case class Identifier(id: String, position: Option[Position] = None) extends Primary
  final case class PrefixedNameWithPos(pn: PrefixedName, position: Option[Position] = None) extends Exp

  final case class QualifiedIdentifierWithPos(qid: QualifiedIdentifier, position: Option[Position] = None) extends Primary

  final case class QualifiedNavigation(id: String, members: Seq[String], position: Option[Position] = None) extends Primary {
    /**
     * With no members this is just id; for id "a" and members "b", "c" it gives "a.b.c".
     */
    def fullName: String = {
      if (members.size == 0) {
        id
      } else 
        id + "." + members.mkString(".")
    }
  }

  final case class Navigation(exp: Exp, members: Seq[String], postfixAttribute: Boolean, position: Option[Position] = None) extends Primary {
    /**
     * The copy drops the position, so it is None, and postfixAttribute reflects only the last
     * member added; addMember below does the same with false.
     */
    def addPostfix(m: String): Navigation = Navigation(exp, members :+ m, true)
    def addMember(m: String): Navigation = Navigation(exp, members :+ m, false)
  }

  case class TripleQuestionExp(position: Option[Position] = None) extends Exp

  final case class Imports(imports: Seq[Import], position: Option[Position] = None) extends Chunk
  final case class Import(path: QualifiedIdentifier, all: Boolean = false, position: Option[Position] = None) extends Statement

  final case class ValDecl(name: String, typeName: Option[TypeName], e: Exp, position: Option[Position] = None) extends Statement
  final case class VarDecl(name: String, typeName: Option[TypeName], e: Exp, position: Option[Position] = None) extends Statement
  final case class Assignment(name: String, e: Exp, position: Option[Position] = None) extends Statement

  /**
   * Unlike the other nodes, an assertion always has a position.
   */
  final case class Assert(exp: Exp, pos: Position) extends Statement {
    def position: Option[Position] = Some(pos)
  }

}

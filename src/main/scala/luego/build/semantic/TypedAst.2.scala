// Typed expression and statement nodes built by the semantic analysis.
package luego.build.semantic

import luego.types.LGType
import luego.types.LuegoPackage

object TypedAst {

  /**
   * Sealed, so every Exp case must be declared in this file and the compiler can check matches
   * over Exp for exhaustiveness.
   */
  sealed trait Exp {
    def typeInfo: LGType
    /**
     * Defaults to no warning; only node types that override this report one.
     */
    def warningOpt: Option[Warning] = None
  }

  /**
   * Not a Statement, so a case cannot stand alone; in this tree only PatternMatchingDo holds
   * cases.
   */
  sealed trait CaseDo

  sealed trait Statement

  case class Import(pack: LuegoPackage, selector: Option[String]) extends Statement

  case class NeedStatement(nav: Seq[ObjectNav]) extends Statement

  case class InputParamModifier(nav: ObjectNav, e: Exp) extends Statement

  case class Assert(e: Exp, line: Int) extends Statement

  case class ValDecl(name: String, e: Exp) extends Statement

  case class VarDecl(name: String, e: Exp) extends Statement

  case class Assignment(name: String, e: Exp) extends Statement

  case class ForStatement(tupleGenerator: TupleGenerator, statements: List[Statement]) extends Statement

  case class While(cond: Exp, statements: Seq[Statement], exactNumIter: Boolean, maxIter: Exp, isDo: Boolean) extends Statement

  case class PatternMatchingDo(e: Exp, cases: Seq[CaseDo]) extends Statement

  case class BlockStatement(statements: Seq[Statement]) extends Statement

  case class Log(e: Exp) extends Statement

  case object DoNothing extends Statement

  case class CaseTypeDo(varName: String, et: LGType, whereOpt: Option[Exp], statements: Seq[Statement]) extends CaseDo

  case class CaseSomeTypeDo(varName: String, et: LGType, whereOpt: Option[Exp], statements: Seq[Statement]) extends CaseDo

}

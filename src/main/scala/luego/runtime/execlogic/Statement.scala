/*
 * Defines the statement tree of an execution language as case classes under sealed traits, so
 * matches over Statement or CaseDo can be checked for exhaustiveness; PatternMatchDo holds a
 * scrutinee plus CaseDo arms, each with its own statement body.
 */
package luego.runtime.execlogic

import luego.types.LGType

sealed trait Statement

sealed trait CaseDo

/**
 * CaseTypeDo and CaseSomeTypeDo have identical fields and differ only by class.
 */
final case class CaseTypeDo(name: String, `type`: LGType, where: Option[Exp], stmts: Seq[Statement]) extends CaseDo
final case class CaseSomeTypeDo(name: String, `type`: LGType, where: Option[Exp], stmts: Seq[Statement]) extends CaseDo
final case class LitCaseDo(lit: Exp, stmts: Seq[Statement]) extends CaseDo

final case class Log(e: Exp) extends Statement
final case class PatternMatchDo(dependsOn: Exp, cases: Seq[CaseDo]) extends Statement
final case class ForStmt(tupleGen: Exp, stmts: Seq[Statement]) extends Statement
final case class DoWhile(stmts: Seq[Statement], cond: Exp, exactNumIter: Boolean, maxIterations: Exp) extends Statement
final case class While(cond: Exp, stmts: Seq[Statement], exactNumIter: Boolean, maxIterations: Exp) extends Statement
final case class Assert(e: Exp, line: Int) extends Statement
final case class Assign(name: String, e: Exp) extends Statement
final case class Var(name: String, e: Exp) extends Statement
final case class Let(name: String, e: Exp) extends Statement
/**
 * Unlike the other statements, ParamModifier and Need are not final, so other classes can extend
 * them.
 */
case class ParamModifier(left: Exp, right: Exp) extends Statement
case class Need(exps: Seq[Exp]) extends Statement

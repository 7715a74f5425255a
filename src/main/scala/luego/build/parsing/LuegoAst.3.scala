package luego.build.parsing

//noinspection TypeAnnotation
object LuegoAst {

  import luego.types._

  /**
   * Sealed, so matches over statements elsewhere warn when a new kind is added here.
   */
  sealed trait Statement extends Chunk

  case class NeedStatement(navigations: Seq[QualifiedNavigation], position: Option[Position] = None)
      extends Statement

  /**
   * Any Serializable value type-checks here, so consumers must match on its concrete type.
   */
  case class InputParamModifier(navigation: Serializable, rightSide: Exp, position: Option[Position] = None)
      extends Statement

  case class While(cond: Exp,
                   statements: Seq[Statement],
                   exactNumIterations: Boolean,
                   maxIterations: Exp,
                   isDo: Boolean,
                   position: Option[Position] = None)
      extends Statement

  case class BlockStatement(statements: Seq[Statement], position: Option[Position] = None)
      extends Statement

  case class DoNothing(position: Option[Position] = None) extends Statement

  case class Log(e: Exp, position: Option[Position] = None) extends Statement

  case class PatternMatchDo(e: Exp, cases: Seq[CaseDo], position: Option[Position] = None)
      extends Statement

  sealed trait Exp extends Chunk

  sealed trait CaseDo extends Statement

  /**
   * Bundles clauses as a statement of its own; it is not a CaseDo, so it cannot appear in
   * PatternMatchDo.cases or nest in another CasesDo.
   */
  case class CasesDo(cases: Seq[CaseDo], position: Option[Position] = None) extends Statement

  abstract class SimpleCaseDo extends CaseDo

  case class TypeInstanceCaseDo(id: String,
                                typeName: Option[SimpleTypeRef],
                                where: Option[Exp],
                                statements: Seq[Statement],
                                position: Option[Position] = None)
      extends SimpleCaseDo

  /**
   * Has the same fields as TypeInstanceCaseDo, so only the class tells the two apart.
   */
  case class SomeInstanceCaseDo(id: String,
                                typeName: Option[SimpleTypeRef],
                                where: Option[Exp],
                                statements: Seq[Statement],
                                position: Option[Position] = None)
      extends SimpleCaseDo

  case class LiteralCaseDo(lit: Exp, statements: Seq[Statement], position: Option[Position] = None)
      extends SimpleCaseDo

  case class ForStatement(bindings: Seq[Binding],
                          statements: Seq[Statement],
                          position: Option[Position] = None)
      extends Statement

  sealed trait LeastOrMost

  case object Least extends LeastOrMost

  case object Most extends LeastOrMost

}

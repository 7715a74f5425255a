package luego.build.parsing

import luego.enums.Operators._
import luego.types.TypeName

object LuegoAst {

  // case expressions

  abstract class SimpleCase extends Case

  trait Case extends Exp

  trait Exp extends Chunk

  trait FoldOp

  case class LiteralCase(lit: Exp, value: Exp, position: Option[Position] = None) extends SimpleCase

  /**
   * Elements must be SimpleCase, so a TupleCase cannot contain another TupleCase and tuples stay
   * one level deep.
   */
  case class TupleCase(cases: Seq[SimpleCase], position: Option[Position] = None) extends Case

  case class LambdaBody(e: Exp, position: Option[Position] = None) extends Exp

  /**
   * A variable paired with None has no declared type.
   */
  case class LambdaExp(variables: Seq[(Identifier, Option[TypeName])], e: LambdaBody, position: Option[Position] = None) extends Exp

  case class ConditionalExp(cond: Exp, trueExp: Exp, falseExp: Exp, position: Option[Position] = None) extends Exp

  case class ConditionedVal(condition: Exp, valueExpr: Exp, position: Option[Position] = None) extends Exp

  /**
   * navigation is typed only as Serializable, so the compiler places no further limit on what is
   * passed here.
   */
  case class PresenceCheck(navigation: Serializable, presence: Boolean, position: Option[Position] = None) extends Exp

  case class BinExp(left: Exp, op: InfixOp, right: Exp, position: Option[Position] = None) extends Exp

  case class IntervalExp(e: Exp, op: IntervalOp, leftBound: IntervalBound, left: Exp, right: Exp, rightBound: IntervalBound, position: Option[Position] = None) extends Exp

  case class IsOneOf(left: Exp, negation: Boolean, values: Seq[Exp], position: Option[Position] = None) extends Exp

  case class FoldExp(left: Exp, op: FoldOp, onOption: Boolean, value: Exp, fun: Exp, position: Option[Position] = None) extends Exp
}

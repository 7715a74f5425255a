package luego.build.parsing

import luego.types.{SimpleTypeRef, TypeName}

import scala.collection.immutable.Seq

object LuegoAst {

  /**
   * Cases are expressions too, so a Case can be stored or passed wherever an Exp is taken, not
   * only inside PatternMatchExp.
   */
  trait Case extends Exp

  trait Exp extends Chunk

  trait LeastOrMost

  /**
   * Position defaults to None on every node, so any reader of position must handle a missing
   * location.
   */
  case class AtLeastMostExp(
    typ: LeastOrMost,
    num: Exp,
    b: Boolean,
    expressions: Seq[Exp],
    position: Option[Position] = None) extends Exp

  case class AllExp(
    b: Boolean,
    expressions: Seq[Exp],
    position: Option[Position] = None) extends Exp

  case class NoneExp(
    b: Boolean,
    expressions: Seq[Exp],
    position: Option[Position] = None) extends Exp

  case class CollectExp(lines: Seq[YieldElementWhen],
                        position: Option[Position] = None) extends Exp

  case class YieldElementWhen(cond: Exp,
                              value: Exp,
                              position: Option[Position] = None) extends Exp

  case class ForComprehension(bindings: Seq[Binding],
                              e: Exp,
                              position: Option[Position] = None) extends Exp

  /**
   * Wraps a binding list as one Exp so it can go where a single expression is expected; Cases does
   * the same for cases.
   */
  case class Bindings(bindings: Seq[Binding],
                      position: Option[Position] = None) extends Exp

  case class Binding(id: String,
                     typeName: Option[TypeName],
                     coll: Exp,
                     whereExp: Option[Exp],
                     position: Option[Position] = None) extends Exp
  case class PatternMatchExp(e: Exp,
                             cases: Seq[Case],
                             position: Option[Position] = None) extends Exp

  case class Cases(cases: Seq[Case],
                   position: Option[Position] = None) extends Exp

  abstract class SimpleCase extends Case

  /**
   * Same fields as SomeInstanceCase; the two differ only by class, so code telling them apart must
   * match on the type.
   */
  case class TypeInstanceCase(id: String,
                              typeName: Option[SimpleTypeRef],
                              where: Option[Exp],
                              value: Exp,
                              position: Option[Position] = None) extends SimpleCase

  case class SomeInstanceCase(id: String,
                              typeName: Option[SimpleTypeRef],
                              where: Option[Exp],
                              value: Exp,
                              position: Option[Position] = None) extends SimpleCase

}

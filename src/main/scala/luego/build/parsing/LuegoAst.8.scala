package luego
package build
package parsing

import luego.types._

/**
 * This object defines all Abstract Syntax Trees nodes, for declarations, statements, expressions.
 *
 * TODO: This object needs a big refactor and documentation.
 */
object LuegoAst {

  /**
   * Sealed, so every node type must be declared in this file, and pattern matches over these
   * traits get exhaustiveness warnings.
   */
  sealed trait Exp extends Chunk
  sealed trait PrefixOp
  sealed trait PostFixOp
  sealed trait Associativity

  sealed trait Literal extends Primary

  // region Literals
  final case class NoneLiteral(position: Option[Position] = None) extends Literal
  // endregion

  // region Expr
  final case class SomeCons(e: Exp, position: Option[Position] = None) extends Exp

  final case class RangeCons(from: Int, to: Int, by: Option[Int], position: Option[Position] = None) extends Exp

  object RangeCons {
    /**
     * Shorthands that wrap the step in an Option and leave position None; RangeCons(1, 10, 2)
     * yields by = Some(2).
     */
    def apply(from: Int, to: Int) = new RangeCons(from, to, by = None)
    def apply(from: Int, to: Int, by: Int) = new RangeCons(from, to, by = Some(by))
  }
  // endregion

  case object Minus extends PrefixOp
  case object Plus extends PrefixOp
  case object Not extends PrefixOp

  case object LeftAssociative extends Associativity
  case object RightAssociative extends Associativity
  case object NonAssociative extends Associativity

  final case class PFSize(collType: CollectionTypeC) extends PostFixOp
  final case class PFEmpty(b: Boolean) extends PostFixOp
  /**
   * One Boolean selects between the two operations named in the class, so each pair shares one
   * node type.
   */
  final case class PFHeadOrLast(h: Boolean) extends PostFixOp
  final case class PFHeadOrLastOption(h: Boolean) extends PostFixOp
  final case class PFSumOrProd(s: Boolean, numType: NumericExt) extends PostFixOp
  final case class PFMean(numType: NumericExt) extends PostFixOp
  final case class PFMeanOption(numType: NumericExt) extends PostFixOp
  case object PFReverse extends PostFixOp
  final case class PFFlatten(outerCollType: CollectionTypeC, innerCollType: CollectionTypeC) extends PostFixOp
  final case class PFToList(collType: CollectionTypeC) extends PostFixOp
  final case class PFToSet(collType: CollectionTypeC) extends PostFixOp

}

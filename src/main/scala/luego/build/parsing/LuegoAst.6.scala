package luego.build.parsing

/**
 * Every trait here is sealed, so new node types must be added in this file, and matches over them
 * get exhaustiveness checks.
 */
object LuegoAst {

  /* Expressions */
  sealed trait Exp extends Chunk
  sealed trait Primary extends Exp

  final case class PairExp(k: Exp, v: Exp, position: Option[Position] = None) extends Exp

  final case class ScanLeftExp(left: Exp, value: Exp, fun: Exp, position: Option[Position] = None) extends Exp
  final case class DictLookup(left: Exp, value: Exp, position: Option[Position] = None) extends Exp
  final case class DictContainsKey(left: Exp, value: Exp, position: Option[Position] = None) extends Exp

  final case class Contains(left: Exp, value: Exp, position: Option[Position] = None) extends Exp
  final case class ContainsOneOf(left: Exp, values: Seq[Exp], position: Option[Position] = None) extends Exp

  /* Pure functions */
  sealed trait FoldOp
  case object Fold extends FoldOp
  case object FoldLeft extends FoldOp
  case object FoldRight extends FoldOp

  /* Prefixed Operators */
  sealed trait PrefixOp
  final case class Prefixed(prefixOp: PrefixOp, expr: Exp, position: Option[Position] = None) extends Exp

  /**
   * The block's value is the trailing expression; statements alone cannot form a BlockExp.
   */
  final case class BlockExp(statements: Seq[Statement], exp: Exp, position: Option[Position] = None) extends Primary
  final case class TupleExp(expressions: Seq[Exp], position: Option[Position] = None) extends Primary

  /* Constructions */
  final case class SeqCons(expressions: Seq[Exp], position: Option[Position] = None) extends Primary
  final case class SetCons(expressions: Seq[Exp], position: Option[Position] = None) extends Primary
  /**
   * Entries are plain tuples, so unlike PairExp they carry no position of their own.
   */
  final case class DictCons(pairs: Seq[(Exp, Exp)], position: Option[Position] = None) extends Primary

  /* Statements */
  sealed trait Statement extends Chunk

}

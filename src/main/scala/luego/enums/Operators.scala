/*
 * Defines closed sets of operator tokens as case objects. Every binary operator extends InfixOp
 * and is grouped under a sealed subclass by kind (arithmetic, comparison, equality, logical,
 * higher-order collection operations); IsAOp and CoalescingOp extend InfixOp directly. Because
 * each base is sealed, the compiler can check matches on these types for exhaustiveness.
 */
package luego.enums

object Operators {
  sealed abstract class InfixOp
  sealed abstract class ArithmOp extends InfixOp
  case object Mul extends ArithmOp{
    /**
     * Arithmetic operators print as short lowercase names, e.g. Add prints as "add" instead of the
     * default "Add".
     */
    override val toString: String = "mul"
  }
  case object Div extends ArithmOp{
    override val toString: String = "div"
  }
  case object Rem extends ArithmOp{
    override val toString: String = "rem"
  }
  case object Add extends ArithmOp{
    override val toString: String = "add"
  }
  case object Sub extends ArithmOp{
    override val toString: String = "sub"
  }

  sealed abstract class CompOp extends InfixOp
  case object Lt extends CompOp{
    /**
     * Comparison operators print as English phrases, e.g. Lt prints as "is less than".
     */
    override val toString: String = "is less than"
  }
  case object LtEq extends CompOp{
    override val toString: String = "is less than or equal to"
  }
  case object Gt extends CompOp{
    override val toString: String = "is greater than"
  }
  case object GtEq extends CompOp{
    override val toString: String = "is greater than or equal to"
  }
  case object IsAOp extends InfixOp

  sealed abstract class EqNeqOp extends InfixOp
  /**
   * The equality, logical, coalescing and HOF objects keep the default case-object toString, so
   * EqOp prints as "EqOp".
   */
  case object EqOp extends EqNeqOp
  case object NEqOp extends EqNeqOp

  sealed abstract class AndOrOp extends InfixOp
  case object AndOp extends AndOrOp
  case object OrOp extends AndOrOp

  case object CoalescingOp extends InfixOp

  sealed abstract class HOFOp extends InfixOp
  case object HOFMap extends HOFOp
  case object HOFFlatMap extends HOFOp
  case object HOFFilter extends HOFOp
  case object HOFFilterNot extends HOFOp
  case object HOFCount extends HOFOp
  case object HOFExists extends HOFOp
  case object HOFForAll extends HOFOp
  case object HOFSortWith extends HOFOp
  case object HOFReduceLeft extends HOFOp
  case object HOFReduceLeftOption extends HOFOp
  case object HOFTakeWhile extends HOFOp
  case object HOFDropWhile extends HOFOp
  case object HOFFind extends HOFOp
  case object HOFDistinctBy extends HOFOp
  case object HOFGroupBy extends HOFOp
  case object HOFPartition extends HOFOp

  /**
   * The interval traits do not extend InfixOp, so a match over InfixOp never has to cover them.
   */
  sealed trait IntervalBound
  case object Inclusive extends IntervalBound{
    /**
     * Returns the same text that the default case-object toString would give.
     */
    override def toString: String = "Inclusive"
  }
  case object Exclusive extends IntervalBound{
    override def toString: String = "Exclusive"
  }

  sealed trait IntervalOp
  case object InOp extends IntervalOp{
    override def toString: String = "In"
  }
  case object OutOp extends IntervalOp{
    override def toString: String = "Out"
  }
}

package luego
package build.semantic

import luego.enums.Operators.*
import luego.types.*

object TypedAst:

  /**
   * Sealed, so the compiler checks matches over typed expressions for exhaustiveness against the
   * cases in this file.
   */
  sealed trait Exp:
    def typeInfo: LGType
    /**
     * Defaults to no warning; a node has to override this to carry one.
     */
    def warningOpt: Option[Warning] = None

  /**
   * Fixes every boolean node's type to BooleanType, so subclasses need not define typeInfo.
   */
  sealed trait BoolExp extends Exp:
    override def typeInfo: LGType = BooleanType

  /** And expressions
    * @param conditions
    *   conditions to be evaluated
    */
  case class AndExp(conditions: List[Exp]) extends BoolExp
  case class AndExpWithO(conditions: List[Exp]) extends BoolExp

  /**
   * Groups the count-based checks; NoneTrueExp extends BoolExp directly, so a match on this class
   * does not catch it.
   */
  sealed abstract class AbstractThresholdExp extends BoolExp

  /** at least num conditions evaluate to trueFalse */
  case class AtLeastNTrueFalseExp(num: Exp, trueFalse: Boolean, conditions: List[Exp]) extends AbstractThresholdExp

  /** at most num conditions evaluate to trueFalse */
  case class AtMostNTrueFalseExp(num: Exp, trueFalse: Boolean, conditions: List[Exp]) extends AbstractThresholdExp

  /** at-least-n conditions evaluate to true */
  case class AtLeastNTrueExpWithO(num: Exp, conditions: List[Exp]) extends AbstractThresholdExp

  /** none of the conditions evaluate to true */
  case class NoneTrueExp(conditions: List[Exp]) extends BoolExp

  /** binary comparison expression */
  case class BinComp(left: Exp, op: CompOp, right: Exp) extends BoolExp

  /**
   * Each end has its own IntervalBound, so the two ends are set independently.
   */
  case class IntervalExp(e: Exp, op: IntervalOp, leftBound: IntervalBound, left: Exp, right: Exp, rightBound: IntervalBound) extends BoolExp

  case class IsOneOf(e: Exp, negation: Boolean, values: List[Exp]) extends BoolExp

  case class ContainsOneOf(e: Exp, values: List[Exp]) extends BoolExp

  case class Equals(left: Exp, right: Exp) extends BoolExp

  case class NotEqual(left: Exp, right: Exp) extends BoolExp

  case class Contains(e: Exp, value: Exp) extends BoolExp
end TypedAst

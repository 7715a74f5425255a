package luego
package build
package semantic

import build.{parsing => p}

import cats._
import types._

object TypedAst {

  sealed trait Exp {self =>
    def typeInfo: LGType
    def warningOpt: Option[Warning] = None
  }

  sealed trait BoolExp extends Exp {
    /**
     * Fixed here, so boolean nodes such as Empty carry no type field.
     */
    def typeInfo: LGType = BooleanType
  }

  abstract class ARef extends Exp

  import luego.enums.conversions.CollConversionType
  import luego.enums.conversions.DictPartType

  case class Mean(numType: NumericExt, e: Exp) extends Exp {
    /**
     * Integral inputs widen to a fractional result: Int, Long and Double give Double, while BigInt
     * and BigDecimal give BigDecimal.
     */
    override def typeInfo: LGType = numType match {
      case IntType | LongType | DoubleType => DoubleType
      case BigIntType | BigDecimalType => BigDecimalType
    }
  }

  case class MeanOption(numType: NumericExt, e: Exp) extends Exp {
    /**
     * Same mapping as Mean, wrapped in OptionType, so LongType yields OptionType(DoubleType).
     */
    override def typeInfo: LGType = OptionType {
      numType match {
        case IntType | LongType | DoubleType => DoubleType
        case BigIntType | BigDecimalType => BigDecimalType
      }
    }
  }

  case class Empty(b: Boolean, e: Exp) extends BoolExp

  /**
   * The result type is supplied at construction, not derived from ref.
   */
  case class Head(typeInfo: LGType, ref: ARef) extends Exp
  case class Last(typeInfo: LGType, ref: ARef) extends Exp
  case class HeadOption(typeInfo: LGType, ref: ARef) extends Exp
  case class LastOption(typeInfo: LGType, ref: ARef) extends Exp

  case class Reverse(typeInfo: LGType, ref: ARef) extends Exp

  case class ZipWithIndex(typeInfo: LGType, ref: ARef, startsAt: Int) extends Exp

  case class ConvertColl(typeInfo: LGType, conversionType: CollConversionType, e: Exp) extends Exp

  case class DictPart(typeInfo: LGType, partType: DictPartType, e: Exp) extends Exp

  case class TupleElement(index: Int, typeInfo: LGType, ref: ARef) extends Exp

  case class Conditional(typeInfo: LGType, condExp: Exp, t1: Exp, t2: Exp) extends Exp
}

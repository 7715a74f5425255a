package luego
package build
package semantic

import luego.build.parsing.Position
import luego.enums.Operators.ArithmOp
import luego.types._

object TypedAst {

  sealed trait Exp {
    def typeInfo: LGType

    /**
     * None of the nodes here override this default.
     */
    def warningOpt: Option[Warning] = None
  }

  /**
   * Reports the collection type, not the wrapped expression's type.
   */
  case class Container(collType: CollectionTypeC, e: Exp) extends Exp {
    override def typeInfo: LGType = collType
  }

  sealed trait NumExp extends Exp

  /**
   * The literal stays as source text; its type comes from the caller.
   */
  case class NumLit(typeInfo: LGType, v: String) extends NumExp

  case class BinaryArithmetic(typeInfo: LGType, e1: Exp, op: ArithmOp, e2: Exp) extends NumExp

  case class ArrayBinaryArithmetic(typeInfo: LGType, e1: Exp, numericExt: NumericExt, op: ArithmOp, e2: Exp) extends NumExp

  /**
   * Reports the target type; the source type is kept alongside so both ends of the conversion stay
   * known.
   */
  case class Convert(e: Exp, from: LGType, to: LGType) extends Exp {
    override def typeInfo = to
  }

  sealed trait StrExp extends Exp {
    def typeInfo: LGType = TextType
  }

  case class StrAdd(e1: Exp, e2: Exp) extends StrExp

  case class StrLit(v: String) extends StrExp

  case class ToString(e: Exp) extends StrExp

  sealed trait BoolExp extends Exp {
    def typeInfo: LGType = BooleanType
  }

  case class IsA(e1: Exp, aType: LGType) extends BoolExp

  case class And(e1: Exp, e2: Exp) extends BoolExp

  case class Or(e1: Exp, e2: Exp) extends BoolExp

  case class Negation(e: Exp) extends BoolExp

  sealed trait Statement

  sealed trait CaseDo

  case class CaseLitDo(lit: Exp, statements: Seq[Statement]) extends CaseDo

  case class Warning(message: String, critical: Boolean, positionOpt: Option[Position])

}

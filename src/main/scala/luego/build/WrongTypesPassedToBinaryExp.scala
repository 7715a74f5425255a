/*
 * Semantic error for a binary expression given operand types outside its accepted left/right
 * pairs. It carries those pairs beside the actual types so the message can show what was expected.
 */
package luego
package build

import luego.types.LGType
import luego.enums.Operators.InfixOp
import luego.build.parsing.LuegoAst

/**
 * Wrong Types have been passed to a Binary Expression.
 */
final case class WrongTypesPassedToBinaryExp(acceptedPairTypes: List[(LGType, LGType)], leftType: LGType, op: InfixOp,
                                             rightType: LGType, exp: LuegoAst.Exp) extends ExpSemanticError {
  override def toString: String =
    // With exactly one accepted pair, the message names its left and right types in prose. Any
    // other count, including an empty list, takes the listing branch.
    if (acceptedPairTypes.size == 1) {
      s"The binary expression '$op' requires a ${acceptedPairTypes.head._1} on the left and a " +
        s"${acceptedPairTypes.head._2} on the right but has been passed a $leftType and a $rightType${positionSuffix(exp)}"
    } else {
      s"The binary expression '$op' requires one of the following type of pairs: " +
        acceptedPairTypes
          .map {
            // Each pair renders as "(left, right)", so pairs (A, B) and (C, D) join into "(A, B),
            // (C, D)".
            case (left, right) => s"($left, $right)"
          }
          .mkString(", ")
        + s" but has been passed ($leftType, $rightType)${positionSuffix(exp)}"
    }
}

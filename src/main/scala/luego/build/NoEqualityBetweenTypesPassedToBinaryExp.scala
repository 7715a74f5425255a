/*
 * Semantic error for a binary expression whose left and right operand types cannot be tested for
 * equality. It keeps both types, the operator and the expression so the message can name each of
 * them.
 */
package luego
package build

import luego.types.LGType
import luego.enums.Operators.InfixOp
import luego.build.parsing.LuegoAst

/**
 * Types passed to a Binary Expression do not support equality test.
 */
final case class NoEqualityBetweenTypesPassedToBinaryExp(leftType: LGType, op: InfixOp, rightType: LGType,
                                                         exp: LuegoAst.Exp) extends ExpSemanticError {
  /**
   * Interpolates the operator and both types, then appends whatever positionSuffix(exp) returns
   * straight after the closing period.
   */
  override def toString: String =
    s"The binary expression '$op' has been passed types $leftType on the left and $rightType on the right and " +
      s"equality test between those types is not supported.${positionSuffix(exp)}"
}

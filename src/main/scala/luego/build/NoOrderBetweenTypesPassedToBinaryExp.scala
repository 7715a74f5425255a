/*
 * Semantic error for a binary expression whose operand types have no ordering between them. It
 * holds the operator, both types and the expression for its message.
 */
package luego
package build

import luego.types.LGType
import luego.enums.Operators.InfixOp
import luego.build.parsing.LuegoAst

/**
 * Types passed to a Binary Expression are not comparable.
 */
final case class NoOrderBetweenTypesPassedToBinaryExp(leftType: LGType, op: InfixOp, rightType: LGType,
                                                      exp: LuegoAst.Exp) extends ExpSemanticError {
  /**
   * The text ends with positionSuffix(exp), so any position detail follows the sentence directly.
   */
  override def toString: String =
    s"The binary expression '$op' has been passed types $leftType on the left and " +
      s"$rightType on the right and those types are not comparable.${positionSuffix(exp)}"
}

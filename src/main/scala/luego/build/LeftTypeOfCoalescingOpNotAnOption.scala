/*
 * Semantic error for a '??' whose left operand's type is not an option, keeping that type and the
 * expression.
 */
package luego.build

import luego.build.parsing.LuegoAst.Exp
import luego.types.LGType

final case class LeftTypeOfCoalescingOpNotAnOption(leftType: LGType, exp: Exp) extends ExpSemanticError {
  override def toString: String =
    // The message names leftType, then appends positionSuffix(exp).
    s"The value on the left type of the operator '??' is expected to an option " +
      s"instead of a(n) $leftType." +
      positionSuffix(exp)
}

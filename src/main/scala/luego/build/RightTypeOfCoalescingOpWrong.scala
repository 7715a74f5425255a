/*
 * Semantic error for a '??' whose right operand's type differs from the one expected, keeping both
 * types and the expression.
 */
package luego.build

import luego.build.parsing.LuegoAst.Exp
import luego.types.LGType

final case class RightTypeOfCoalescingOpWrong(expectedType: LGType, rightType: LGType, exp: Exp) extends ExpSemanticError {
  override def toString: String =
    // The message gives expectedType before rightType.
    s"The value on the right type of the operator '??' is expected to be $expectedType " +
      s"instead of a(n) $rightType." +
      positionSuffix(exp)
}

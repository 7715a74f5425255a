/*
 * Semantic error for a left-side value that is not a collection; its message names the failed
 * requirement, the actual type and the position.
 */
package luego.build

import luego.build.parsing.LuegoAst.Exp
import luego.types.LGType

final case class LeftSideRequirementError(leftType: LGType, leftSideErrorType: LeftSideErrorType, exp: Exp)
  extends ExpSemanticError{

  override def toString: String =
    s"The left-side value is not $leftSideErrorType, it should be a collection instead of a(n) $leftType.${positionSuffix(exp)}"

}

/*
 * Reports an interval expression whose left and right types cannot be ordered, naming both types
 * plus the expression's position suffix.
 */
package luego
package build

import parsing.LuegoAst._
import types.LGType

final case class NoOrderBetweenTypesPassedToIntervalExp(leftType: LGType, rightType: LGType, exp: Exp) extends ExpSemanticError {
  override def toString = s"The interval expression has been passed types $leftType and $rightType. Those types are not comparable.${positionSuffix(exp)}"
}

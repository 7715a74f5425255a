/*
 * Reports applying an identifier whose type is not a function type, naming that type in the
 * message.
 */
package luego
package build

import parsing.LuegoAst._
import types.LGType

final case class CannotApplyNonFunctionType(functionId: String, nonFunctionType: LGType, exp: Exp) extends ExpSemanticError {
  override def toString = s"'$functionId' is expected to be a function but is is a $nonFunctionType.${positionSuffix(exp)}"
}

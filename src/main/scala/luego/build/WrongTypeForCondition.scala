/*
 * Semantic error raised when a condition expression's type is not boolean; the message names the
 * actual type.
 */
package luego.build

import luego.build.parsing.LuegoAst.Exp
import luego.types.LGType

final case class WrongTypeForCondition(actualType: LGType, exp: Exp) extends ExpSemanticError {
  override def toString =
    s"Wrong type used as condition. Expected type is boolean but we have $actualType instead." + positionSuffix(exp)
}

/*
 * Reports an expression whose actual type differs from the expected one, appending positionSuffix
 * of that expression to the message.
 */
package luego.build

import luego.build.parsing.LuegoAst.Exp
import luego.types.LGType

final case class WrongTypeInExp(expectedType: LGType, actualType: LGType, exp: Exp) extends ExpSemanticError {
  override def toString: String = {
    s"Wrong type: expected type is $expectedType but we have $actualType instead.${positionSuffix(exp)}"
  }
}

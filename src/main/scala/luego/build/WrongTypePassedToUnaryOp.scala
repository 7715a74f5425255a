/*
 * Semantic error for a prefix operator given an operand of the wrong type, naming both the
 * expected and the actual types.
 */
package luego.build

import luego.build.parsing.LuegoAst.{Exp, PrefixOp}
import luego.types.LGType

final case class WrongTypePassedToUnaryOp(expectedType: LGType, op: PrefixOp, actualType: LGType, exp: Exp)
    extends ExpSemanticError {
  override def toString =
    s"Wrong type passed to operator '$op'. Expected type is $expectedType but we have $actualType instead" + positionSuffix(
      exp
    )
}

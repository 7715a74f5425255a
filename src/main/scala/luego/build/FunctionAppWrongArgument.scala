/*
 * Reports a call whose argument type differs from the expected one, as an expression-level
 * semantic error.
 */
package luego.build

import luego.build.parsing.LuegoAst.Exp
import luego.types.LGType

case class FunctionAppWrongArgument(
    funId: String,
    argIndex: Int,
    expectedArgType: LGType,
    actualArgType: LGType,
    exp: Exp
) extends ExpSemanticError {
  override def toString: String = {
    // argIndex is zero-based but printed one-based, so argIndex 0 reads "argument 1".
    s"The function '$funId' expects argument ${argIndex + 1} to have type $expectedArgType instead of type $actualArgType${positionSuffix(exp)}"
  }
}

/*
 * Semantic error for a lambda whose return type is not a pair; its message names that type and the
 * expression's position.
 */
package luego.build

import luego.build.parsing.LuegoAst.Exp
import luego.types.LGType

final case class LambdaReturnTypeNotPair(returnType: LGType, exp: Exp) extends ExpSemanticError{

  override def toString: String =
    s"The return type of the lambda expression should be a pair instead of $returnType.${positionSuffix(exp)}"

}

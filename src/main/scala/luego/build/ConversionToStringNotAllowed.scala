/*
 * Semantic error for applying .str to a type that cannot become a string; the message ends with
 * the expression's position.
 */
package luego
package build

import luego.build.parsing.LuegoAst.Exp
import luego.types.LGType

final case class ConversionToStringNotAllowed(aType: LGType, exp: Exp) extends ExpSemanticError {
  override def toString: String = s"The method .str cannot be applied on ${aType}.${positionSuffix(exp)}"
}

/*
 * Reports an unresolved enum type name, with the expression's position appended to the message.
 */
package luego.build

import luego.build.parsing.LuegoAst.Exp

final case class EnumTypeNotFound(name: String, exp: Exp) extends ExpSemanticError{
  override def toString: String = s"Enum type '$name' not found.${positionSuffix(exp)}"
}

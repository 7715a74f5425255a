/*
 * Reports a literal string rejected for a string enum type.
 */
package luego.build

import luego.build.parsing.LuegoAst.Exp
import luego.types.StringEnumType

final case class InvalidEnumLiteralValue(enumType: StringEnumType, s: String, exp: Exp) extends ExpSemanticError {
  /**
   * The message embeds the raw string and the whole expression rather than a position suffix.
   */
  override def toString: String = s"Invalid literal value for enumerated type '${enumType.name}', $s and $exp"
}

/*
 * Semantic error for a member used in postfix form whose type is not boolean.
 */
package luego.build

import luego.build.parsing.LuegoAst.Exp
import luego.types.LGType

final case class PostfixMemberNotBoolean(memberName: String, aType: LGType, exp: Exp) extends ExpSemanticError {
  override def toString: String =
    // The message quotes memberName, names aType, then appends positionSuffix(exp).
    s"The field '$memberName' of $aType is used in postfix notation but is not a boolean." +
      positionSuffix(exp)
}

/*
 * Semantic error for a field name that the given type lacks; the message ends with the
 * expression's position.
 */
package luego
package build

import luego.build.parsing.LuegoAst.Exp
import luego.types.LGType

final case class MemberNotFound(memberName: String, aType: LGType, exp: Exp) extends ExpSemanticError {
  override def toString: String = s"The field '$memberName' cannot be found on type $aType.${positionSuffix(exp)}"
}

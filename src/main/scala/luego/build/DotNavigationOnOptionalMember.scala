/*
 * Semantic error for reaching a member with dot navigation when its type forbids it; the message
 * names the member and its type and points to the safe navigation operator.
 */
package luego
package build

import luego.build.parsing.LuegoAst.Exp
import luego.types.LGType

final case class DotNavigationOnOptionalMember(memberName: String, memberType: LGType, exp: Exp) extends ExpSemanticError {
  override def toString: String =
    s"The field '$memberName' has type $memberType and cannot be accessed using dot navigation. Use safe navigation operator instead.${positionSuffix(exp)}"
}

/*
 * Reports a member name missing from an object type, naming both, then appending positionSuffix of
 * the expression.
 */
package luego.build

import luego.build.parsing.LuegoAst.Exp
import luego.types.ObjType

final case class MemberOnObjectValueTypeDoesNotExist(memberName: String, ot: ObjType, exp: Exp) extends ExpSemanticError {
  override def toString: String = s"The object type: ${ot.name} does not have a member called ${memberName}.${positionSuffix(exp)}"
}

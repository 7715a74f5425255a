/*
 * Reports a constructor call that omits a required member, naming the member, the object type and
 * the call's positionSuffix.
 */
package luego.build

import luego.build.parsing.LuegoAst.ObjectCons
import luego.types.ObjType

final case class RequiredConstructorParamMissing(objectType: ObjType, member: String, exp: ObjectCons) extends ExpSemanticError {
  override def toString: String = {
    s"Missing parameter '$member' in call to constructor ${objectType.name}.${positionSuffix(exp)}"
  }
}

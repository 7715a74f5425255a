/*
 * Reports a constructor call that assigns a member a value of the wrong type, with a message
 * giving the object type, the member, both types and positionSuffix.
 */
package luego.build

import luego.build.parsing.LuegoAst.ObjectCons
import luego.types.{LGType, ObjType}

final case class WrongTypeInMemberAssignment(objectType: ObjType, member: String, expectedType: LGType, actualType: LGType, exp: ObjectCons) extends ExpSemanticError {
  override def toString: String = {
    s"Wrong type passed when assigning $member to ${objectType.name}. Expected type is $expectedType but we have $actualType instead.${positionSuffix(exp)}"
  }
}

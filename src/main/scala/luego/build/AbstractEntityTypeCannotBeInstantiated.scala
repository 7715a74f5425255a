/*
 * Reports an attempt to instantiate an abstract entity type, naming it and appending
 * positionSuffix of the expression.
 */
package luego.build

import luego.build.parsing.LuegoAst.Exp
import luego.types.EntityType

final case class AbstractEntityTypeCannotBeInstantiated(et: EntityType, exp: Exp) extends ExpSemanticError {
  override def toString: String = s"The entity type: ${et.name} is abstract and cannot be instantiated.${positionSuffix(exp)}"
}

/*
 * Describes a tuple projection on a non-tuple type; operation holds the projection's name, shown
 * with the position.
 */
package luego.build

import luego.types.LGType
import luego.build.parsing.LuegoAst._

final case class OperationRequiresTuple(operation: String, aType: LGType, exp: Exp) extends ExpSemanticError {
  override def toString: String = {
    s"The tuple projection '$operation' cannot be applied on a $aType, a tuple is required.${this.positionSuffix(exp)}"
  }
}

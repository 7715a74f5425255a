/*
 * Describes an operation that needs a non-empty collection; toString names the operation and type,
 * then a space and the position.
 */
package luego.build

import luego.types.LGType
import luego.build.parsing.LuegoAst._

final case class OperationRequiresNECollection(operation: String, aType: LGType, exp: Exp) extends ExpSemanticError {
  override def toString: String = {
    s"The operation '$operation' cannot be applied on a $aType, a non empty collection is required. ${this.positionSuffix(exp)}"
  }
}

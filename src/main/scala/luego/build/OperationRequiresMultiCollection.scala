/*
 * Describes an operation applied to a type lacking multiple elements, options included; toString
 * appends the offending expression's position.
 */
package luego.build

import luego.types.LGType
import luego.build.parsing.LuegoAst._

final case class OperationRequiresMultiCollection(operation: String, aType: LGType, exp: Exp) extends ExpSemanticError {
  override def toString: String = {
    s"The operation '$operation' cannot be applied on a $aType. It requires a collection with multiple elements (not an option).${
      this.positionSuffix(exp)
    }"
  }
}

/*
 * Semantic error for a tuple projection that needs more elements than the tuple has; the message
 * reports the tuple's actual element count.
 */
package luego
package build

import luego.build.parsing.LuegoAst.Exp
import luego.types.TupleType

final case class OperationRequiresLargerTuple(operation: String, tupleType: TupleType, exp: Exp)
    extends ExpSemanticError {
  override def toString: String =
    s"The tuple projection '$operation' cannot be applied on tuple $tupleType. It contains only ${tupleType.types.length} elements"
}

package luego
package build

import luego.build.parsing.LuegoAst
import luego.types.*

final case class ExpressionTypeNotSupported(exp: LuegoAst.Exp) extends ExpSemanticError:
  override def toString: String =
    // Embeds the whole expression's string form, then the position suffix taken from exp.
    s"Expression type not supported by type checker (semantic analyzer): $exp. Please contact customer support.${positionSuffix(exp)}"

final case class GenericSemanticErrOnChunk(msg: String, chunk: LuegoAst.Chunk) extends SemanticError:
  override def toString: String =
    s"Generic error: $msg. In $chunk"
  /**
   * Positions this error by the chunk's position; unlike the expression errors, its message
   * carries no position suffix.
   */
  override def positionOpt = chunk.position
end GenericSemanticErrOnChunk

/**
 * Indicates that a variable is unknown. Example:
 *
 * -- let returns_the_input(x: int) = x + y
 */
final case class UnknownVariable(
  varName: String,
  exp: LuegoAst.Exp
) extends ExpSemanticError:
  override def toString: String =
    s"The variable '$varName' is unknown.${positionSuffix(exp)}"
end UnknownVariable

/**
 * Returned when an operation is not supported on a given type.
 *
 * Example: doing prog("x").mean() but x is a date
 */
final case class OperationRequiresCollection(
  operation: String,
  aType: LGType,
  exp: LuegoAst.Exp
) extends ExpSemanticError:
  override def toString: String =
    s"The operation '$operation' cannot be applied on a $aType, " +
      s"a collection is required.${positionSuffix(exp)}"
end OperationRequiresCollection

/**
 * Narrower than OperationRequiresCollection: a collection alone is not enough, its elements must
 * be numeric; aType is the type actually found.
 */
final case class OperationRequiresNumCollection(
  operation: String,
  aType: LGType,
  exp: LuegoAst.Exp
) extends ExpSemanticError:
  override def toString: String =
    s"The operation '$operation' cannot be applied on a $aType, " +
      s"a collection of numeric values is required${positionSuffix(exp)}"
end OperationRequiresNumCollection

package luego.build

import luego.types.LGType

/**
 * Error raised when an element is declared as returning an output of type X but it actually returns type Y.
 */
final case class WrongOutputType(expectedType: LGType, actualType: LGType, element: String) extends SemanticError {
  /**
   * Only the element name locates the error; no source position is included.
   */
  override def toString: String =
    s"$element has declared output type: $expectedType but actually returns a $actualType value."

}

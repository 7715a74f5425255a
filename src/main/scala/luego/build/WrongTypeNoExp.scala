/*
 * Reports a type mismatch that has no expression attached, so its message carries no
 * positionSuffix.
 */
package luego.build

import luego.types.LGType

@deprecated
final case class WrongTypeNoExp(expectedType: LGType, actualType: LGType) extends SemanticError {
  override def toString: String = s"Wrong type: expected type is $expectedType but we have $actualType instead."
}

/*
 * Immutable expression node of type Exp that pairs a DictPartType with its single operand
 * expression e.
 */
package luego.runtime.execlogic

import luego.enums.conversions.DictPartType

final case class DictPart(partType: DictPartType, e: Exp) extends Exp

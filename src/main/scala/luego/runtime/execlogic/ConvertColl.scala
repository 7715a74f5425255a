/*
 * Immutable expression node of type Exp that pairs a CollConversionType with its single operand
 * expression e.
 */
package luego.runtime.execlogic

import luego.enums.conversions.CollConversionType

final case class ConvertColl(convType: CollConversionType, e: Exp) extends Exp

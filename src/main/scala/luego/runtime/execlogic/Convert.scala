package luego.runtime.execlogic

import luego.types.LGType

/** Represents an expression that converts between two types.
 *  
 *  @param e The expression
 *  @param from The type to convert from
 *  @param to The type to convert to
 */
final case class Convert(e: Exp, from: LGType, to: LGType) extends Exp

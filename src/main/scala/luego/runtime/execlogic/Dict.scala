package luego.runtime.execlogic

import luego.types.LGType

/** Represents a dictionary literal.
 *  
 *  @param keyType The type of the dictionary's keys
 *  @param pairs The expressions that determine the dictionary's key-value pairs
 */
case class Dict(keyType: LGType, pairs: List[(Exp, Exp)]) extends Exp

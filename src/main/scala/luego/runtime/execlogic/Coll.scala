package luego.runtime.execlogic

import luego.types.LGType

/** Represents a collection array expression.
 *  
 *  @param type The type of the values of the collection
 *  @param elems The expressions that determine the collection members, in order
 */
case class Coll(`type`: LGType, elems: List[Exp]) extends SeqCons

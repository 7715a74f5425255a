package luego.runtime.execlogic

/** Represents a set literal.
 *  
 *  @param elems The expressions that determine the set members
 */
case class SetCons(elems: List[Exp]) extends Exp

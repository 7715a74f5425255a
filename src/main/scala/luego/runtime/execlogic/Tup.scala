package luego.runtime.execlogic

/** Represents a tuple array expression.
 *  
 *  @param elems The expressions that determine the tuple members, in order
 */
case class Tup(elems: List[Exp]) extends Exp

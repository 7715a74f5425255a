/*
 * Defines an expression node that holds an ordered list of element sub-expressions.
 */
package luego.runtime.execlogic

final case class Concat(elems: List[Exp]) extends Exp

/*
 * Expression node holding an ordered list of element expressions; the list may be empty.
 */
package luego.runtime.execlogic

final case class FlattenList(
  elems: List[Exp]
) extends Exp

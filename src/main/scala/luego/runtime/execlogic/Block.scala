/*
 * Expression node that pairs a list of statements with one trailing expression.
 */
package luego.runtime.execlogic

final case class Block(stmts: List[Statement], e: Exp) extends Exp

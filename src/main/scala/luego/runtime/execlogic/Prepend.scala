/*
 * Defines an expression node that pairs a head expression with a tail expression.
 */
package luego.runtime.execlogic

final case class Prepend(head: Exp, tail: Exp) extends Exp

/*
 * Expression node that wraps exactly one argument expression.
 */
package luego.runtime.execlogic

final case class Identity(arg: Exp) extends Exp

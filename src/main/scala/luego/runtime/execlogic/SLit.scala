/*
 * Expression node holding a string literal as a plain Scala String.
 */
package luego.runtime.execlogic

case class SLit      (s: String)                                      extends Exp

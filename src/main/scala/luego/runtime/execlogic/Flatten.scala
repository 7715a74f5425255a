/*
 * Expression node wrapping exactly one collection expression as its only field.
 */
package luego.runtime.execlogic

final case class Flatten(coll: Exp) extends Exp

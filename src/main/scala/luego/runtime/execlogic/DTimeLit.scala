/*
 * Expression node for a date-time literal stored as six integer fields.
 */
package luego.runtime.execlogic

case class DTimeLit  (y: Int, m: Int, d: Int, h: Int, min: Int, s: Int) extends Exp

/*
 * Expression node for a date literal stored as three integer fields.
 */
package luego.runtime.execlogic

case class DateLit   (y: Int, m: Int, d: Int)                         extends Exp

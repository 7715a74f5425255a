/*
 * Wraps a Long literal, fixing NumericLit's T so numValue returns Long.
 */
package luego
package runtime
package execlogic

case class LLit(v: Long) extends NumericLit {
  type T = Long
  def numValue: Long = v
}

/*
 * Wraps an Int literal, fixing NumericLit's T so numValue returns Int.
 */
package luego
package runtime
package execlogic

case class ILit(v: Int) extends NumericLit {
  type T = Int
  def numValue: Int = v
}

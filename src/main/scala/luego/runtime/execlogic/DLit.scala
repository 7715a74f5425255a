/*
 * Wraps a Double literal, fixing NumericLit's T so numValue returns Double.
 */
package luego
package runtime
package execlogic

case class DLit(v: Double) extends NumericLit {
  type T = Double
  def numValue: Double = v
}

/*
 * A numeric literal whose concrete subclass sets T, giving numValue its type.
 */
package luego
package runtime
package execlogic

abstract class NumericLit extends NumericE {
  type T
  def numValue: T
}

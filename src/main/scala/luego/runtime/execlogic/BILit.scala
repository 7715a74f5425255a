/*
 * A numeric expression held as a String; unlike NumericLit, it exposes no numValue.
 */
package luego
package runtime
package execlogic

case class BILit(s: String) extends NumericE

/*
 * A numeric expression whose value is held as a String, without numValue.
 */
package luego
package runtime
package execlogic

case class BDLit(s: String) extends NumericE

package luego
package runtime
package execlogic

/** String length */
case class SLen(e:Exp) extends Exp

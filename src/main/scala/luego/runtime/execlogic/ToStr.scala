package luego
package runtime
package execlogic

/** toString conversion */
case class ToStr(e:Exp) extends Exp

package luego
package runtime
package execlogic

/** System dependent variables. */
case class SysVar(id:String) extends Exp

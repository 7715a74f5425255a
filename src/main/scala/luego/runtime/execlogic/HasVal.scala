/*
 * Boolean expression node that only holds sub-expressions e and f; it evaluates nothing itself.
 */
package luego.runtime.execlogic

case class HasVal(e: Exp, f: Exp) extends BoolExp

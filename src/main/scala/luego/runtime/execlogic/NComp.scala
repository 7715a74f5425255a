/*
 * Immutable BoolExp node of a left Exp, a CompOp and a right Exp, with case-class equality and
 * pattern matching.
 */
package luego.runtime.execlogic

import luego.enums.Operators._

case class NComp(l: Exp, op: CompOp, r: Exp) extends BoolExp

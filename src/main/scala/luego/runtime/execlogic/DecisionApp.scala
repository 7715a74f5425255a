/*
 * Expression node that pairs a DecisionAsFunction with name-tagged argument expressions and a
 * separate body expression.
 */
package luego.runtime.execlogic

import luego.types._

final case class DecisionApp(
    funDef: DecisionAsFunction,
    args: List[(String, Exp)],
    body: Exp
) extends Exp

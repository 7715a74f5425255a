/*
 * Expression node that pairs the expression being matched with an ordered list of case
 * expressions.
 */
package luego.runtime.execlogic

final case class PatternMatch(dependsOn: Exp, cases: List[CaseExp]) extends Exp

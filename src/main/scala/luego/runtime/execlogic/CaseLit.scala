/*
 * Case arm holding a literal expression alongside its associated value expression.
 */
package luego.runtime.execlogic

final case class CaseLit(litExp: Exp, value: Exp) extends CaseExp

/*
 * Case arm with a variable name, a value, and an optional where expression.
 */
package luego.runtime.execlogic

final case class CaseSome(varName: String, value: Exp, whereOpt: Option[Exp]) extends CaseExp

/*
 * Case arm carrying only a value expression, with no other fields.
 */
package luego.runtime.execlogic

final case class CaseOtherwise(value: Exp) extends CaseExp

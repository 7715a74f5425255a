/*
 * Has CaseSomeOfType's fields, but as a separate class, so instances never compare equal.
 */
package luego.runtime.execlogic

import luego.types.LGType

final case class CaseType(varName: String, `type`: LGType, value: Exp, whereOpt: Option[Exp]) extends CaseExp

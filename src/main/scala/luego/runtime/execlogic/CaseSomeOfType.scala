/*
 * Case arm pairing a variable name and LGType with value and optional where.
 */
package luego.runtime.execlogic

import luego.types.LGType

final case class CaseSomeOfType(
    varName: String,
    `type`: LGType,
    value: Exp,
    whereOpt: Option[Exp]) extends CaseExp

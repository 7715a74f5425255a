/*
 * Data-model error holding a member type, an optional singular name and an expression.
 */
package luego
package build

import types._
import build.parsing.LuegoAst._

final case class WrongMultiplicityOnDerivedMember(memberType: LGType, singularOpt: Option[String], e: Exp) extends DataModelError

/*
 * Semantic error holding (Int, LGType, LGType) entries and a description, keeping the default
 * case-class toString.
 */
package luego.build

import luego.build.parsing.LuegoAst.Exp
import luego.types.LGType

final case class WrongTypeSubexpressions(exp: Exp, errors: List[(Int, LGType, LGType)], description: String)
    extends ExpSemanticError

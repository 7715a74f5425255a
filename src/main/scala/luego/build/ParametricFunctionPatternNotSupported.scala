/*
 * Semantic error holding a function id, one type, a type sequence and the expression.
 */
package luego.build

import luego.build.parsing.LuegoAst.Exp
import luego.types.LGType

case class ParametricFunctionPatternNotSupported(funId: String, t1: LGType, t2: Seq[LGType], exp: Exp)
    extends ExpSemanticError

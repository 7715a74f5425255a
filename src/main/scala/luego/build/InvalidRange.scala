/*
 * Semantic error carrying a caller-supplied reason string instead of a Throwable.
 */
package luego
package build

import luego.build.parsing.LuegoAst.Exp

final case class InvalidRange(reason: String, exp: Exp) extends ExpSemanticError:
    override def toString: String = s"Invalid range: $reason${positionSuffix(exp)}"

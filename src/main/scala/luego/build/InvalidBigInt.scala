/*
 * Semantic error holding a caught Throwable and its expression, reported through the throwable's
 * message.
 */
package luego
package build

import luego.build.parsing.LuegoAst.Exp

final case class InvalidBigInt(e: Throwable, exp: Exp) extends ExpSemanticError:
  override def toString: String = s"Invalid BigInt: ${e.getMessage}${positionSuffix(exp)}"

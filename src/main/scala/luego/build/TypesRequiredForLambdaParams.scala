/*
 * Semantic error for a lambda expression lacking parameter types.
 */
package luego
package build

import luego.build.parsing.LuegoAst

final case class TypesRequiredForLambdaParams(exp: LuegoAst.Exp) extends ExpSemanticError:
  override def toString: String =
    // The position suffix appears only when the expression carries a position, for example " at
    // 3:7".
    s"Lambda expression $exp must have type parameters${exp.position.map(p => s" at ${p.line}:${p.column}").getOrElse("")}"

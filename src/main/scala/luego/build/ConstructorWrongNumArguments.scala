package luego.build

import luego.build.parsing.LuegoAst.*

/**
 * Constructor applied with wrong number of arguments
 */
final case class ConstructorWrongNumArguments(consName: String, actualNumArgs: Int, exp: Exp) extends ExpSemanticError:
  /**
   * The message names only the constructor; position text comes from exp.
   */
  override def toString: String = s"Wrong number of arguments for $consName constructor${positionSuffix(exp)}"

package luego.build

import luego.build.parsing.LuegoAst.*

/**
 * Tuple constructor applied with wrong number of arguments
 */
final case class TupleWrongNumArguments(actualNumArgs: Int, exp: Exp) extends ExpSemanticError:
  /**
   * The 2-to-7 limit exists only in this message text; nothing here checks it.
   */
  override def toString: String = s"The tuple constructor has been passed $actualNumArgs, when the number of elements in a tuple must be between 2 and 7.${positionSuffix(exp)}"

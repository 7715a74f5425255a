/*
 * Reports a function call whose argument count differs from what the function expects, as a
 * semantic error on that expression.
 */
package luego.build

import luego.build.parsing.LuegoAst.*

/**
 * Function applied with wrong number of arguments
 */
final case class FunctionAppWrongNumArguments(funId: String, expectedNumArgs: Int, actualNumArgs: Int, exp: Exp) extends ExpSemanticError:
  /**
   * For example, expected 2 and actual 3 reads "expects 2 arguments but has been passed 3
   * instead."
   */
  override def toString: String = s"The function '$funId' expects $expectedNumArgs arguments but has been passed $actualNumArgs instead.${positionSuffix(exp)}"

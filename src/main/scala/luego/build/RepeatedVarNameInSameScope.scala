/*
 * Reports a variable name declared more than once within one block's scope.
 */
package luego.build

import luego.build.parsing.LuegoAst.BlockExp

final case class RepeatedVarNameInSameScope(duplicateVarName: String, numTimes: Int, exp: BlockExp) extends ExpSemanticError {
  override def toString: String = s"The variable $duplicateVarName is defined $numTimes times in block $exp"
}

/*
 * Expression node that pairs a NativeFunctionDef with a positional, unnamed list of argument
 * expressions.
 */
package luego.runtime.execlogic

import luego.types._

final case class NativeFunApp(funDef: NativeFunctionDef, args: List[Exp]) extends Exp

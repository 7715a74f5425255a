/*
 * Expression node that carries an EnumVal as a literal value.
 */
package luego.runtime.execlogic

import luego.runtime.values.EnumVal

case class EnumLit   (ev: EnumVal)                                    extends Exp

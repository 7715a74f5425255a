/*
 * Defines an immutable expression node holding two sub-expressions, opt and elseExp.
 */
package luego
package runtime
package execlogic

final case class Coalescing(opt: Exp, elseExp: Exp) extends Exp

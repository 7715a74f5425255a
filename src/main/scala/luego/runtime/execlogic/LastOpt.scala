/*
 * Defines a case-class expression node that wraps one collection expression, with structural
 * equality on that field.
 */
package luego
package runtime
package execlogic

final case class LastOpt(coll: Exp) extends Exp

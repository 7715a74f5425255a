/*
 * Defines a case-class expression node that wraps a single collection expression.
 */
package luego
package runtime
package execlogic

final case class Last(coll: Exp) extends Exp

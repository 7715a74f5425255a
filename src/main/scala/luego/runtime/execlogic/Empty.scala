/*
 * Defines a case-class expression node holding a Boolean flag and a collection expression; as a
 * case class, two nodes with equal fields compare equal.
 */
package luego
package runtime
package execlogic

final case class Empty(b: Boolean, coll: Exp) extends Exp

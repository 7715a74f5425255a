/*
 * Defines a case-class expression node that pairs a collection expression with an Int start value.
 */
package luego
package runtime
package execlogic

/**
 * The constructor does no range check, so negative or zero startAt values are accepted.
 */
final case class ZipWithIndex(coll: Exp, startAt: Int) extends Exp

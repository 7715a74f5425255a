/*
 * Sealed gender tag with three case objects, so matches can be exhaustiveness-checked.
 */
package luego.types.Members

sealed trait Gender

case object Fem extends Gender
case object Masc extends Gender
case object Neutral extends Gender

/*
 * Boolean expression node holding an ordered list of operand expressions.
 */
package luego
package runtime
package execlogic

/**
 * Construction accepts any list, including an empty one.
 */
case class And(elems:List[Exp]) extends BoolExp

/*
 * Boolean expression node pairing the coll and e sub-expressions, with structural equality as a
 * case class and no evaluation logic.
 */
package luego.runtime.execlogic

case class DictContainsK(coll: Exp, e: Exp) extends BoolExp // contains(coll,k)

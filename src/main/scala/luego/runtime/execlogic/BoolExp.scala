/*
 * Declares case-class expression nodes under the abstract BoolExp, itself an Exp, so evaluators
 * can pattern-match on them.
 */
package luego
package runtime
package execlogic

import types.LGType

abstract class BoolExp extends Exp

//Booleans-----------------------------------------------------------------------------------------
case class IsA(e: Exp, `type`: LGType) extends BoolExp
case class AtLeast(n: Exp, expect: Boolean, conds: List[Exp]) extends BoolExp
case class Not(e: Exp) extends BoolExp
/**
 * Wraps a plain Scala Boolean rather than an Exp, so it has no operand to evaluate.
 */
case class BLit(b: Boolean) extends BoolExp
case class Eq(l: Exp, r: Exp) extends BoolExp
case class CollContains(coll: Exp, e: Exp) extends BoolExp

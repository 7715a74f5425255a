package luego
package runtime
package execlogic

import enums.Operators._

// logic

// expressions whose result is boolean

case class DTimeComp(l: Exp, op: CompOp, r: Exp) extends BoolExp

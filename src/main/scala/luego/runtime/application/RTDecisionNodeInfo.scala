/*
 * Pairs an expression with its named, typed inputs and output type.
 */
package luego.runtime.application

import luego.runtime.execlogic.Exp
import luego.types.LGType

case class RTDecisionNodeInfo(e: Exp, inputs:Seq[(String, LGType)], output: LGType)

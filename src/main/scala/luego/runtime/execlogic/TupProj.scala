package luego
package runtime
package execlogic

import types._

/** Get an attribute from a tuple (projection) */
case class TupProj(tup:Exp, i:Int, `type` : LGType) extends Exp

package luego
package runtime
package execlogic

import types._

/** Get an attribute from an object (navigation) */
case class Nav(obj:Exp,elems:List[(String,LGType)]) extends Exp

/*
 * Defines a NumericE node holding a NumericExt and a collection expression; its field type must
 * stay backticked because type is a Scala keyword.
 */
package luego
package runtime
package execlogic

import types._

final case class MeanOpt(`type`: NumericExt, coll: Exp) extends NumericE

package luego.runtime.execlogic
import luego.types._

trait Exp

final case class DecisionModelApp(funDef: DMAsFunction, nodeName: String, args: List[Exp]) extends Exp

final case class LambdaApp(name: String, args: List[Exp]) extends Exp

final case class Lambda(args: List[(String, LGType)], valuesToCapture: List[String], body: Exp) extends Exp

/**
 * Closure pairs each captured name with its value, where Lambda lists only the names to capture.
 */
final case class Closure(args: List[(String, LGType)], capturedValues: List[(String, Any)], body: Exp) extends Exp

final case class RaiseException(msg: Exp, cause: Option[Exp]) extends Exp

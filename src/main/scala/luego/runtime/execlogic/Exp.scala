/*
 * Defines the expression tree as immutable case-class nodes: decision-model and named-lambda
 * applications, lambdas and closures, raised exceptions, ranges, optionals and id references. The
 * nodes hold data only, with no evaluation logic.
 */
package luego.runtime.execlogic
import luego.types._

trait Exp

final case class DecisionModelApp(funDef: DMAsFunction, nodeName: String, args: List[Exp]) extends Exp

final case class LambdaApp(name: String, args: List[Exp]) extends Exp

final case class Lambda(args: List[(String, LGType)], valuesToCapture: List[String], body: Exp) extends Exp

/**
 * Unlike Lambda, which only lists the names of values to capture, a Closure keeps each captured
 * name paired with its value.
 */
final case class Closure(args: List[(String, LGType)], capturedValues: List[(String, Any)], body: Exp) extends Exp

final case class RaiseException(msg: Exp, cause: Option[Exp]) extends Exp


case class RangeCons(start: Exp, end: Exp, step: Option[Exp], inc:Boolean) extends SeqCons //inc : includeEnd Flag  ex[0 to num] inc = true 
case class ERangeCons(enumType: StringEnumType, start: Int, end: Int, inc:Boolean) extends SeqCons

abstract class AOptional extends Exp
case class OptVal(when: Exp, e: Exp) extends AOptional
case class SomeE(e: Exp) extends AOptional
case object NoneE extends AOptional

case class Ref(id: String) extends Exp

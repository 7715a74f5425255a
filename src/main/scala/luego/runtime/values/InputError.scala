/*
 * Defines the error values reported before evaluation begins. PreEvaluationError covers missing
 * decisions, a bad payload, wrong parameter counts and failures reading decision info or
 * expressions, plus a wrapper that groups input errors. InputError covers input validation
 * failures, and the InputErrorWithPath cases carry a Seq[Leg] that their messages render through
 * pathString. JSONType classifies a ujson.Value so InvalidJSONInput can report the expected and
 * actual JSON kinds.
 */
package luego.runtime.values

import luego.runtime.results

/**
 * Sealed, so a match on these cases can be checked for exhaustiveness against this file alone.
 */
sealed trait PreEvaluationError
final case class DecisionNotFoundAtRuntime(decision: String) extends PreEvaluationError:
  override def toString: String = s"Decision not found at runtime $decision"
case object InvalidInputPayload extends PreEvaluationError:
  override def toString: String = "Invalid input payload"

case class WrongNumberOfParametersForModel(modelName: String, 
  expectedNum: Int, actualNum: Int) extends PreEvaluationError:
  override def toString: String = s"Wrong number of parameters passed for model $modelName. Expected $expectedNum parameters " +
    s"and actually passed $actualNum"

/**
 * Keeps the Throwable itself and has no toString override, so the case class default text shows
 * the wrapped exception.
 */
case class ErrorReadingDecisionInfo(t: Throwable) extends PreEvaluationError
  
case class ErrorReadingExpression(t: Throwable) extends PreEvaluationError

/**
 * Groups a Seq of InputError into one pre-evaluation failure; an empty Seq is not rejected here.
 */
case class MultipleInputErrors(errors: Seq[InputError]) extends PreEvaluationError

sealed trait InputError
sealed trait InputErrorWithPath extends InputError:
  def path: Seq[Leg]

/**
 * Carries no path; both key sets are kept whole so the message lists them side by side.
 */
case class WrongInputKeysInParamDictionary(requiredKeys: scala.collection.Set[String], 
  actualKeys: scala.collection.Set[String]) extends InputError:
  override def toString: String = s"Input dictionary need to have keys $requiredKeys" +
    s" and instead it has $actualKeys"

enum JSONType:
  case Array, Boolean, Number, String, Object, Null

case class InvalidJSONInput(
  path: Seq[Leg],
  luegoType: String, 
  expectedJSONType: JSONType,
  actualJSONType: JSONType,
) extends InputErrorWithPath:
  override def toString: String = s"at ${pathString(path)}, we expect a $luegoType encoded in JSON as $expectedJSONType but we " +
    s"have a JSON $actualJSONType instead"

object JSONType:
  /**
   * Chooses the kind from the value's ujson case, so ujson.Num(3) gives Number and ujson.Null
   * gives Null.
   */
  def apply(v: ujson.Value): JSONType = v match
    case _: ujson.Arr => Array
    case _: ujson.Bool => Boolean
    case _: ujson.Num => Number
    case _: ujson.Str => String
    case _: ujson.Obj => Object
    case ujson.Null => Null

/**
 * Covers a predicate that ran and failed; an exception while running it or missing data for it is
 * reported by the next two cases.
 */
case class ValuePredicateNotSatisfied(path: Seq[Leg], luegoType: String) extends InputErrorWithPath:
  override def toString: String = s"At ${pathString(path)}, predicate on $luegoType not satisfied"

case class EvalExceptionDuringPredicateEval(path: Seq[Leg], luegoType: String, 
  ex: results.EvalException) extends InputErrorWithPath:
  override def toString: String = s"At ${pathString(path)}, eval exception during evaluation of predicate on " +
    s"$luegoType: $ex"

case class MissingDataForPredicateEval(path: Seq[Leg], luegoType: String,
  mg: results.MissingGroup) extends InputErrorWithPath:
  override def toString: String = s"At ${pathString(path)}, evaluation of predicate on $luegoType could not be finalized due to missing data: $mg"

case class ConstraintOnNumberElementsNotSatisfied(path: Seq[Leg],
  constraint: String) extends InputErrorWithPath:
  override def toString: String = s"At ${pathString(path)}, constraints on number of elements not satisfied: $constraint"

case class UnexpectedKeyOnJSONObject(path: Seq[Leg], unexpectedKey: String, 
  objType: String) extends InputErrorWithPath:
  override def toString: String = s"At ${pathString(path)}, JSON object has attribute $unexpectedKey" +
    s" that is not part of ObjType $objType"

/**
 * Reported when the JSON array for this type has more than one element.
 */
case class TwoManyElementsForOption(path: Seq[Leg], 
  luegoType: String) extends InputErrorWithPath:
  override def toString: String = s"JSON array should not have more than one element for $luegoType" +
    s" at ${pathString(path)}"

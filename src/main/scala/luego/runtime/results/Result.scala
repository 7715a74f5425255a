package luego
package runtime.results

import luego.types.{LGType, ObjType}

/**
 * Outcome of an evaluation: either a known value or an issue.
 */
sealed trait Result[+O] {

  def isKnown: Boolean =
    this match {
      case Known(_) => true
      case _        => false
    }

  /**
   * default is by-name, so it is only evaluated when this is not Known.
   */
  def getOrElse[B >: O](default: => B): B =
    this match {
      case k: Known[O] => k.value
      case _           => default
    }

  def toOption[B >: O]: Option[B] =
    this match {
      case Known(output) => Some(output)
      case _             => None
    }

  /**
   * An Issue is passed through unchanged and f is never called.
   */
  def map[B](f: O => B): Result[B] =
    this match {
      case k: Known[O]  => Known(f(k.value))
      case issue: Issue => issue
    }

  /**
   * Combines two results. Missing groups are merged, an evaluation exception wins over missing data.
   */
  def zip[B](fb: Result[B]): Result[(O, B)] =
    (this, fb) match {
      // Case order matters: the Known pair must come first, and an exception on the left wins over
      // one on the right when both sides are exceptions.
      case (kx: Known[O], ky: Known[B])             => Known((kx.value, ky.value))
      // Both sides missing: the elements of both groups are kept, so every missing piece is
      // reported at once.
      case (mgA: MissingGroup, mgB: MissingGroup)   => MissingGroup.merge(mgA, mgB)
      case (ex: EvalException, _)                   => ex
      case (_, ex: EvalException)                   => ex
      // A missing group is returned as it stands when the other side is Known.
      case (mgA: MissingGroup, _)                   => mgA
      case (_, mgB: MissingGroup)                   => mgB
    }
}

final case class Known[+O](value: O) extends Result[O] {

  override def toString: String =
    // Arrays are printed element by element, e.g. "array:1 2", because their own toString shows no
    // contents; a null value skips the type part, since getClass would throw.
    s"Known(value = ${if (value.isInstanceOf[Array[_]]) s"array:${value.asInstanceOf[Array[_]].mkString(" ")}" else value}${if (value == null) "" else s", type = ${value.getClass}"})"
}

/**
 * No value, because an element was missing or the evaluation failed.
 */
sealed trait Issue                                                                                                              extends Result[Nothing]

/**
 * BackEnd run time error, like a division by zero detected at run time
 */
sealed trait EvalException                                                                                                      extends Issue {
  /**
   * Detailed error message
   */
  def message: String

  /**
   * (Optional) cause of the error (detected inside the logical layer)
   */
  def cause: Option[String]
}

sealed trait Constraint
case class UniqueValue(v: Any)                                                                          extends Constraint

sealed trait NumConstraint                                                                              extends Constraint
case class NumLowerBound(v: Any, exclusive: Boolean)                                                    extends NumConstraint
case class NumUpperBound(v: Any, exclusive: Boolean)                                                    extends NumConstraint
case class NumInterval(lb: Any, lbExclusive: Boolean, ub: Any, ubExclusive: Boolean)                    extends NumConstraint

sealed trait EnumConstraint
case class EnumSubSet(indexes: Array[Int])                                                              extends EnumConstraint
case class EnumExcludedValues(indexes: Array[Int])                                                      extends EnumConstraint

/**
 * No value, missing because one element, field, method... was missing.
 *
 * For debugging purpose we should consider to add the list of missing part (member, method, agg, etc).
 * An issue could be the missing of (or some issue with) a sub-entity being a IterableBackEndSide. This sub-entity is
 * required to be able to evaluate the current obj or one of its sub-entity.
 *
 * @param targetObject
 *   the name of the object being the direct target of the missing element. In case of a nested group, for example to
 *   evaluate $target.$member.$method, it's the intermediary's type (the type of $target.$member) that will be reported
 *   here.
 * @param targetObjectType
 *   the static type of the targetObject as defined in the logical model
 * @param member
 *   the name of the field, method or any other member that was not found
 * @param memberType
 *   the static type of the member as defined in the logical model
 * @param kind
 *   field, method,...
 * @param constraintOpt
 *   (optional) the constraint that is declared for the member being validated
 */
case class MissingElt(
    targetObject: String,
    targetObjectType: ObjType,
    member: String,
    memberType: LGType,
    kind: String,
    constraintOpt: Option[Constraint] = None
) {

  override def toString: String =
    constraintOpt match {
      case None    => s"Missing elt: $kind $member ($memberType) in '$brokenPath'"
      case Some(c) => s"Missing elt: $kind $member ($memberType) in '$brokenPath' with constraint $c"
    }

  def path: String = s"${targetObject}.${member}"
  /**
   * For targetObject "a" and member "b", path is "a.b" and brokenPath is "a.{b}".
   */
  def brokenPath: String = s"${targetObject}.{${member}}"
}

object MissingElt {
  /**
   * For member "b" and targetObject "a", gives "the b of a".
   */
  def simplifiedString(mie: MissingElt): String = s"the ${mie.member} of ${mie.targetObject}"
}

final case class MissingGroup(all: Seq[MissingElt]) extends Issue {

  /**
   * Each element shows as "kind, memberType 'brokenPath'", separated by commas.
   */
  override def toString: String = s"Missing data: " + all
    .map(elt => s"${elt.kind}, ${elt.memberType.toString} '${elt.brokenPath}'")
    .mkString(", ")
}

object MissingGroup {
  /**
   * A single element needs no de-duplication.
   */
  def apply(head: MissingElt): MissingGroup             = MissingGroup(head :: Nil)
  def apply(head: MissingElt, tail: MissingElt*): MissingGroup =
    // distinct keeps the first occurrence of each equal element, in order.
    MissingGroup((head +: tail).distinct)

  def merge(mg1: MissingGroup, mg2: MissingGroup): MissingGroup = {
    // Duplicate elements are dropped, to avoid warning about the same issue twice
    MissingGroup((mg1.all ++ mg2.all).distinct)
  }

  /**
   * The sequence must not be empty: reduce throws on an empty Seq.
   */
  def reduce(mgl: Seq[MissingGroup]): MissingGroup = mgl.reduce(MissingGroup.merge)
}

/**
 * A user friendly error, decided and implemented by the concept author (within 'if error()' or 'iferror()').
 *
 * @param message
 *   user friendly error description
 * @param cause
 *   (optional) a user friendly description of the cause / context
 */
final case class EvalCustomException(message: String, cause: Option[String] = None) extends EvalException {
  override def toString: String = s"EvalCustomException: message = $message, cause = $cause"
}

/**
 * Bounded while or do...while encountered a problem
 *
 * @param actual
 *   actual number of iterations at the exception time.
 * @param bound
 *   maximum number of iterations
 */
final case class EvalBoundedIterationException(actual: Int, bound: Int) extends EvalException {

  override def message: String =
    s"Bounded while or do...while: $actual number of iterations has reached maximum $bound"

  /**
   * The cause repeats the message.
   */
  override def cause: Option[String] = Some(s"$message")
}

/**
 * Something went wrong in the execution layer.
 *
 * @param throwable
 *   exception detected at runtime
 */
final case class EvalNativeException(throwable: Throwable) extends EvalException {

  /**
   * Internal Exception message
   * @return
   *   original exception message
   */
  override def message: String = if (throwable.getMessage == null) "" else throwable.getMessage

  /**
   * Internal Exception getCause
   * @return
   *   original getCause
   */
  override def cause: Option[String] = Option(throwable.getCause).map(_.getMessage)

  override def toString: String = toDetailedString

  def toDetailedString: String =
    // Stack trace frames are printed one per line.
    s"EvalNativeException: message = ${throwable.getMessage}, cause = ${throwable.getCause}, stack trace = ${throwable.getStackTrace.mkString("\n")}"
}

/**
 * A RuntimeError has already been captured
 *
 * @param rte
 *   the captured runtime error
 */
final case class EvalRuntimeException(rte: DataRuntimeError) extends EvalException {
  override def toString: String       = s"EvalBERuntimeException: ${rte.toString}"
  override def message: String = rte.toString
  override def cause: Option[String]  = None
}

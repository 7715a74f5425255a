package luego.utils.functional.scalaz

import _root_.scalaz.{Failure, NonEmptyList, Success, ValidationNel}

object ApplicativeHelper {

  /** Every success in order when all succeed; otherwise every error, in order. */
  def foldValidations[E, A](validations: Seq[ValidationNel[E, A]]): ValidationNel[E, List[A]] =
    validations.foldRight(Success(Nil): ValidationNel[E, List[A]]) {
      case (Success(a), Success(as)) => Success(a :: as)
      case (Success(_), f@Failure(_)) => f
      case (Failure(e), Success(_)) => Failure(e)
      case (Failure(e1), Failure(e2)) => Failure(e1.append(e2))
    }
}

package luego
package runtime
package results

/** Applicative operations on results */
object ResultOps {

  /** (Simple) application rule for evaluations
   *   The rule is the following:
   *   - return a [[Known]] instance when inputs are [[Known]] instances (normal cas)
   *   - return a [[MissingGroup]] instance when all inputs are instances of `MissingXXX` (merge the groups)
   *   - a single [[EvalException]] will "poison" the whole computation (no cascaded exception)
   *   - a mix of [[MissingElement]] and [[EvalException]] is fine (the obstacle is the [[EvalException]])
   */
  def ap[A, B, C](fa: Result[A], fb: Result[B], f: (A, B) => C): Result[C] =
    (fa, fb) match {
      // - return a [[Known]] instance when inputs are [[Known]] instances (normal cas)
      case (Known(x), Known(y)) => Known(f(x, y))
      // - return a [[MissingGroup]] instance when all inputs are instances of `MissingXXX` (merge the groups)
      case (x: MissingGroup, y: MissingGroup) => MissingGroup.merge(x, y)
      // - a single [[EvalException]] will "poison" the whole computation (no cascaded exception)
      case (x: EvalException, _) => x
      // Exceptions are checked left to right, so when both inputs fail, the first input's
      // exception is returned and the second is dropped.
      case (_, y: EvalException) => y
      // - a mix of [[MissingElement]] and [[EvalException]] is fine (the obstacle is the [[EvalException]])
      case (x: MissingGroup, _) => x
      // Reached only when the other side is Known, because exceptions and double groups matched
      // earlier; the known value is discarded.
      case (_, y: MissingGroup) => y
    }

  /** (eXtended) application rule for evaluations
   *    Same as `ap`, excepts that the function return a [[Result]] **/
  def apX[A, B, C](fa: Result[A], fb: Result[B], f: (A, B) => Result[C]): Result[C] =
    (fa, fb) match {
      // - return a [[Known]] instance when inputs are [[Known]] instances (normal cas)
      case (Known(x), Known(y)) => f(x, y)
      // - return a [[MissingGroup]] instance when all inputs are instances of `MissingXXX` (merge the groups)
      case (x: MissingGroup, y: MissingGroup) => MissingGroup.merge(x, y)
      // - a single [[EvalException]] will "poison" the whole computation (no cascaded exception)
      case (x: EvalException, _) => x
      // f runs only when both inputs are Known, so a Result it returns passes through untouched.
      case (_, y: EvalException) => y
      // - a mix of [[MissingElement]] and [[EvalException]] is fine (the obstacle is the [[EvalException]])
      case (x: MissingGroup, _) => x
      case (_, y: MissingGroup) => y
    }

  /**
   * Three-input form with the same precedence: any exception beats missing data, and the leftmost
   * exception wins.
   */
  def ap[A, B, C, D](fa: Result[A], fb: Result[B], fc: Result[C], f: (A, B, C) => D): Result[D] =
    (fa, fb, fc) match {
      // - return a [[Known]] instance when inputs are [[Known]] instances (normal cas)
      case (Known(x), Known(y), Known(z)) => Known(f(x, y, z))
      // - return a [[MissingGroup]] instance when all inputs are instances of `MissingXXX` (merge the groups)
      case (x: MissingGroup, y: MissingGroup, z: MissingGroup) =>
        // All three groups are combined in input order.
        MissingGroup.reduce(Seq(x, y, z))
      // - a single [[EvalException]] will "poison" the whole computation (no cascaded exception)
      case (x: EvalException, _, _) => x
      case (_, y: EvalException, _) => y
      case (_, _, z: EvalException) => z
      // - a mix of [[MissingElement]] and [[EvalException]] is fine (the obstacle is the [[EvalException]])
      case (x: MissingGroup, y: MissingGroup, _) => MissingGroup.merge(x, y)
      // The remaining input here is Known, since exceptions and the all-missing case matched
      // above.
      case (x: MissingGroup, _, z: MissingGroup) => MissingGroup.merge(x, z)
      case (_, y: MissingGroup, z: MissingGroup) => MissingGroup.merge(y, z)
      // Only one input is missing; the other two are Known and ignored.
      case (x: MissingGroup, _, _)               => x
      case (_, y: MissingGroup, _)               => y
      case (_, _, z: MissingGroup)               => z
    }

  /** protect from exceptions raised while evaluating `expr` */
  def handleException[O](expr: => Result[O]): Result[O] =
    // expr is by-name, so it is first evaluated inside the try.
    try {
      expr
    } catch {
      // Catching Throwable also turns fatal JVM errors into an EvalNativeException result.
      case t: Throwable => EvalNativeException(t)
    }

  /** return the output details (as string) */
  def outputDetails[O](er: Result[O]): String =
    er match {
      // The type test on O is erased, so any Known value matches.
      case Known(v: O) => v.toString
      case _           => "*** no result ***"
    }

  /** return the obstacle details (as string) */
  def obstacleDetails[O](er: Result[O]): String =
    er match {
      case Known(_) => ""
      case obs: MissingGroup =>
        obs.all.mkString(", ")
      case ece: EvalCustomException =>
        // A None cause adds nothing, leaving only the message.
        s"CustomException: message = ${ece.message}${ece.cause.fold("")(c => s", cause = $c")}"
      case ene: EvalNativeException =>
        s"NativeException: message = ${ene.message}${ene.cause.fold("")(c => s", cause = $c")}"
      case ere: EvalRuntimeException =>
        s"BERunTimeException: message = ${ere.message}${ere.cause.fold("")(c => s", cause = $c")}"
      case ebe: EvalBoundedIterationException =>
        s"EvalBoundedIterationException: message = ${ebe.message}${ebe.cause.fold("")(c => s", cause = $c")}"
    }
}

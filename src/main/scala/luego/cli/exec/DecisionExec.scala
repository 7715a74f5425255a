package luego.cli.exec

import cats.effect.IO
import luego.cli.{DecisionEvaluate, DecisionEvaluateBatch}
import sttp.client3._

/** Decision operations
  */
object DecisionExec {
  /**
   * The backend is synchronous (Identity) and supplied implicitly by the caller, so any request
   * here blocks while the IO runs.
   */
  def evaluateDecision(
      baseURL: String,
      account: String,
      token: String,
      evaluateDecision: DecisionEvaluate
  )(implicit
      backend: SttpBackend[Identity, Any]
  ): IO[Unit] = IO(???)

  def evaluateDecisionBatch(
      baseURL: String,
      account: String,
      token: String,
      decisionBatch: DecisionEvaluateBatch
  )(implicit
      backend: SttpBackend[Identity, Any]
  ): IO[Unit] = IO(???)
}

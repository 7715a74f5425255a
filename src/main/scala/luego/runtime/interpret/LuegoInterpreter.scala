package luego.runtime.interpret

import luego.runtime.execlogic.Exp
import luego.runtime.results.Result
import luego.types.DataModel

/**
 * Evaluates runtime expressions (luego.runtime.execlogic) to a [[Result]].
 *
 * `context` holds the nodes of a decision model (a [[LazyContext]]) or nothing ([[NoContext]]).
 * `dataModel` and `runtimePath` may be null; they are only needed to load a called decision model.
 */
class LuegoInterpreter(val context: AContext, val dataModel: DataModel, val runtimePath: os.Path) {

  /** Evaluates `e` in the caller's evaluation context. */
  def evaluate(e: Exp)(using ctx: RuntimeEvalContext): Result[Any] = ???

  /** Decision-model entry: binds the top parameters and aliases, then evaluates `e`. */
  def evaluate(e: Exp)(topParams: Map[String, Any], aliases: Seq[(String, Any)])
              (using src: SystemRuntimeContext): Result[Any] = ???

  /** The root `e` under `rootName` first, then every other node of the model. */
  def evaluateDeep(rootName: String, e: Exp)(topParams: Map[String, Any], aliases: Seq[(String, Any)])
                  (using src: SystemRuntimeContext): Seq[(String, Result[Any])] = ???
}

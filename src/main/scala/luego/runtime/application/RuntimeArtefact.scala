package luego.runtime.application

import luego.runtime.execlogic.{Exp, IRReadWrite}
import luego.runtime.interpret.{ExpRetriever, LuegoInterpreter, NoContext, ParamRuntimeContext, SystemRuntimeContext}
import luego.runtime.results.Result
import luego.runtime.values.{ErrorReadingExpression, MultipleInputErrors, PreEvaluationError, WrongInputKeysInParamDictionary, WrongNumberOfParametersForModel}
import luego.types.{DataModel, FunctionType, LGType, LuegoPackage}
import luego.utils.FileUtils
import os.Path

sealed trait RuntimeArtefact {
  def name: String
  def pack: LuegoPackage
  def description: Option[String]
  def exposed: Boolean
  def inputParamsWithAliases: List[(String, Option[String], LGType)]
  /**
   * Drops the alias, keeping name and type.
   */
  def inputParams: List[(String, LGType)] = inputParamsWithAliases.map(t => (t._1, t._3))
  def outputType: LGType
  def signature: FunctionType = FunctionType(inputParams.map(_._2), outputType)
  /**
   * For example, package "a.b" and name "f" give "a.b.f".
   */
  def fullName: String = pack.name + "." + name
  def imports: List[String]

  def evaluate(topParams: Map[String, Any])
              (using src: SystemRuntimeContext,
               dataModel: DataModel,
               runtimePath: Path) : Either[PreEvaluationError, Result[_]]
}

trait RTFunction extends RuntimeArtefact {
  def e: Exp

  def evaluate(topParams: Map[String, Any])
              (using src: SystemRuntimeContext,
               dataModel: DataModel,
               runtimePath: Path) : Either[PreEvaluationError, Result[_]] = {
    // TODO Check types
    if (topParams.size != inputParams.size) {
      Left(WrongNumberOfParametersForModel(name, inputParams.size, topParams.size))
    } else if (!inputParams.forall(ip => topParams.contains(ip._1))) {
      // the count check alone does not ensure that every declared name is a key of topParams
      Left(MultipleInputErrors(Seq(WrongInputKeysInParamDictionary(inputParams.map(_._1).toSet, topParams.keySet))))
    } else {
      // Each alias is bound to the value of the parameter it names.
      val aliases = inputParamsWithAliases
        .flatMap(ip => ip._2.map(alias => (alias, topParams.get(ip._1).get)))

      // Parameters and their aliases, built only when the expression asks for them
      given ParamRuntimeContext = new ParamRuntimeContext(topParams ++ aliases.toMap, src)

      // A new interpreter is built on every call; parameters reach it only through the given
      // ParamRuntimeContext, not through its own context.
      val simpleInterpreter = new LuegoInterpreter(NoContext, dataModel, runtimePath)
      Right(simpleInterpreter.evaluate(e))
    }
  }
}

/**
 * A simple, stateless function which can be evaluated independently
 * The Expression of a `NonLazyRTFunction` is held directly,
 * as opposed to a `LazyRTFunction` whose expression is read on-demand only (from IR format)
 */
case class NonLazyRTFunction(override val name: String,
                             override val pack: LuegoPackage,
                             override val description: Option[String],
                             override val imports: List[String],
                             override val exposed: Boolean,
                             override val inputParamsWithAliases: List[(String, Option[String], LGType)],
                             override val outputType: LGType,
                             e: Exp) extends RTFunction

case class LazyRTFunction(override val name: String,
                          override val pack: LuegoPackage,
                          override val description: Option[String],
                          override val imports: List[String],
                          override val exposed: Boolean,
                          override val inputParamsWithAliases: List[(String, Option[String], LGType)],
                          override val outputType: LGType,
                          path: String,
                          rw: IRReadWrite) extends RTFunction {

  var expr: Exp = null

  /**
   * The IR file is read and decoded on first access only. If decoding fails, the cause is rethrown
   * and expr stays null, so the next call reads the file again.
   */
  override def e: Exp = {
    if (expr == null) {
      val compiledIR: Array[Byte] = FileUtils.binaryFromFile(path)
      rw.readBinaryExp(compiledIR) match {
        case Right(exp) => expr = exp
        case Left(ErrorReadingExpression(t)) => throw t
      }
    }
    expr
  }
}

object RTFunction

case class RTDecisionModel(override val name: String,
                           override val pack: LuegoPackage,
                           override val description: Option[String],
                           override val imports: List[String],
                           override val exposed: Boolean,
                           override val inputParamsWithAliases: List[(String, Option[String], LGType)],
                           override val outputType: LGType,
                           nodeTypes: Map[String, LGType],
                           rootName: String,
                           rootExpression: ExpRetriever,
                           interpreter: LuegoInterpreter) extends RuntimeArtefact {

  def evaluate(topParams: Map[String, Any])
              (using src: SystemRuntimeContext,
               dataModel: DataModel,
               runtimePath: Path) : Either[PreEvaluationError, Result[_]] = {
    // TODO Check types
    if (topParams.size != interpreter.context.inputParamNames.size) {
      Left(WrongNumberOfParametersForModel(name, interpreter.context.inputParamNames.size, topParams.size))
    } else if (!inputParams.forall(ip => topParams.contains(ip._1))) {
      Left(MultipleInputErrors(Seq(WrongInputKeysInParamDictionary(inputParams.map(_._1).toSet, topParams.keySet))))
    } else {
      val aliases = inputParamsWithAliases
        .flatMap(ip => ip._2.map(alias => (alias, topParams.get(ip._1).get)))

      Right(interpreter.evaluate(rootExpression.exp)(topParams, aliases))
    }
  }

  /**
   * Returns a Map of node names to their evaluations.
   * The rootNode name maps to the decision model evaluation
   *
   * @param topParams  the input parameters to the decision model
   * @param src        the system runtime context
   * @return           a map containing the evaluation of each node of the decision model
   */
  def evaluateDeep(topParams: Map[String, Any], src: SystemRuntimeContext): Either[String, Map[String, Result[_]]] = {
    if (topParams.size != interpreter.context.inputParamNames.size) {
      Left(s"Wrong number of parameters passed for models $name. Expected ${interpreter.context.inputParamNames.size} parameters and actually passed = ${topParams.size}")
    } else if (!inputParams.forall(ip => topParams.contains(ip._1))) {
      Left(WrongInputKeysInParamDictionary(inputParams.map(_._1).toSet, topParams.keySet).toString)
    } else {
      val aliases = inputParamsWithAliases
        .flatMap(ip => ip._2.map(alias => (alias, topParams.get(ip._1).get)))

      // Duplicate node names in the result collapse in toMap, keeping the last entry.
      val res = interpreter.evaluateDeep(rootName, rootExpression.exp)(topParams, aliases)(using src)
      Right(res.toMap)
    }
  }

}

/*
 * Builds runtime artefacts from a list of decisions. The decisions are ordered by their
 * dependencies, then each one is checked, compiled, written to disk under the runtime path and
 * collected into a decision service. Decision models go through DMBuilder and get an interpreter
 * over their node expressions. Functions are parsed, type-checked against their parameters and
 * aliases, transformed and optimized. Two buffers shared by the loop collect built artefacts and
 * failed names, and a decision model is built only when every decision it uses is already built;
 * only a dependency cycle turns the whole result into a Failure.
 */
package luego.build.application

import io.circe.yaml.syntax.*
import luego.build.decisions.*
import luego.build.parsing.{LuegoAst, ParseError, ParseSuccess}
import luego.build.semantic.TypedAst.Exp as TExp
import luego.build.semantic.{ExpressionAnalyzer, TypeContext}
import luego.build.transform.{LuegoOptimizer, Transformer}
import luego.build.*
import luego.graph.algo.TopologicalSort
import luego.parsers.LuegoParser
import luego.runtime.application.*
import luego.runtime.execlogic.*
import luego.runtime.interpret.{LazyContext, LuegoInterpreter, NonLazyExpRetriever}
import luego.types.*
import luego.utils.FileUtils.{saveBinaryToFile, saveTextToFile}
import luego.utils.TextUtils
import os.Path
import scala.collection.mutable.ListBuffer
import scalaz.{Failure, NonEmptyList, Success, ValidationNel}

object DecisionBuilder:

  /** The folder, created when missing; None when it cannot be created. */
  private def existingDirectory(dir: java.io.File): Option[java.io.File] = {
    // mkdirs returns false when the folder already exists, so its result is ignored and
    // isDirectory alone decides between Some and None.
    dir.mkdirs()
    Option.when(dir.isDirectory)(dir)
  }

  /**
   * Wraps a single error in a scalaz Failure, as needed for a result that fails on one error such
   * as a dependency cycle.
   */
  def failure[T](e: BuildError): Failure[NonEmptyList[BuildError], T] = Failure[NonEmptyList[BuildError], T](NonEmptyList(e))

  /** One line per error: the model, the error's class, its text and its position when it has one (most texts end with it). */
  def describe(report: ErrorReport): String = {
    def errorClass(e: BuildError): String = e match {
      case DecisionNodeError(_, _, inner) => errorClass(inner) // a node's error is named by the error it wraps
      case _ => e.getClass.getSimpleName
    }
    // Each (model, errors) entry yields one line per error. The " at line:column" suffix is
    // dropped when the text already ends with it, so a text "bad token at 3:7" with position 3:7
    // is printed once, not twice.
    report.errorMap.toList.flatMap((model, errors) => errors.map(e =>
      s"$model - ${errorClass(e)}: $e${e.positionOpt.map(p => s" at ${p.line}:${p.column}").filterNot(e.toString.endsWith).getOrElse("")}")).mkString("\n")
  }

  /**
   * Returns Success with the built artefacts and the names of failed decisions, or a Failure
   * holding DecisionCyclicDependencies; files go under the given runtimePath.
   */
  def buildDecisionService(decisions: Seq[ADecision])(using dataModel: DataModel, runtimePath: Path): ValidationNel[BuildError, RTDecisionService] = {

    // None when the dependency graph has a cycle
    val sortedDecisionsOpt = TopologicalSort.topoSort[ADecision](decisions.toList, (dec: ADecision) => {
      // A decision's neighbours are the decisions named in its usedDecisions; each such name must
      // match a decision in the input, or find(...).get throws NoSuchElementException.
      dec.usedDecisions.map(s => decisions.find(d => d.name == s).get)
    }).map(_.reverse)

    // The loop relies on this reversed order listing each used decision before its users, since
    // the dependency check below looks only at artefacts already built.
    sortedDecisionsOpt match {
      case Some(sortedDecisions) =>

        println(s"sortedDecisions = $sortedDecisions")

        // One reader/writer serves every decision in the loop, turning expressions into JSON text
        // and binary bytes.
        val rw: IRReadWriteUPickle = IRReadWrite(dataModel, runtimePath)

        // Artefacts built so far, in build order; the dependency checks search it by name, so each
        // decision must be added before its users are reached.
        val workingModels = new ListBuffer[RuntimeArtefact]()
        // Name and report of each failed decision; only the names reach the result.
        val failingModels = new ListBuffer[(String, ErrorReport)]()

        sortedDecisions foreach { (dec: ADecision) =>

          println(s"------- Building decision: ${dec.name}")

          // A decision with an invalid name is reported and skipped, so it never enters
          // workingModels, and a decision model that uses it later fails with
          // DecisionDependenciesFailed.
          if (!TextUtils.validProvinglyElementName(dec.name)) {
            val errorReport = ErrorReport(Map(dec.name -> List(luego.build.WrongNameForModelElement(dec.name, "."))))
            println(s"${Console.RED}>>> ${describe(errorReport)}${Console.RESET}")
            failingModels += Tuple2(dec.name, errorReport)
          } else {

            dec match {
              case dm: DTDecisionModel =>

                dm.initMaps()
                DMBuilder.buildModel(dm) match {
                  case Right(expressionMap)  =>

                    println(s"------- Building decision model: ${dec.name}")

                    // True only when every used name matches a built artefact; with no used
                    // decisions the fold keeps its start value true. For ["rates", "limits"] with
                    // only "rates" built, the list is [true, false] and the fold gives false.
                    val auxCanRun = dm.usedDecisions.map(aux => workingModels.find(wm1 => wm1.name == aux).isDefined)
                      .foldLeft(true)(_ && _)

                    println(s"------- Building decision: ${dec.name} auxCanRun = ${auxCanRun}")

                    if (auxCanRun) {

                      // The interpreter gets every node expression from DMBuilder, each wrapped in
                      // a NonLazyExpRetriever, with the input parameter names and the output node
                      // names.
                      val interpreter = LuegoInterpreter(LazyContext(
                        expressionMap.map((k, exp) => (k, NonLazyExpRetriever(exp))),
                        dm.inputParams.map(_._1),
                        dm.outputNodes.map(_.name)
                      ), dataModel, runtimePath)

                      // Dots in fullName become directories, so "a.b.c" is written under
                      // runtimePath/a/b/c; a folder left by an earlier compile is written again.
                      val dmDirOpt = existingDirectory(java.io.File(runtimePath.toIO, dm.fullName.replace(".", "/")))

                      // When the folder cannot be created no files are written, yet the model is
                      // still added to workingModels and registered below.
                      if (dmDirOpt.isDefined) {
                        val dmDir = dmDirOpt.get

                        // A node keyed "total" gives total.yaml, converted from the writer's JSON
                        // (Json.Null when that JSON does not parse), and total.lbc in binary.
                        expressionMap foreach { case (k, exp) =>

                          val nodeYamlFile = java.io.File(dmDir, s"${k}.yaml")
                          val expYaml = io.circe.parser.parse(rw.toJSON(exp)).getOrElse(io.circe.Json.Null).asYaml.spaces2

                          saveTextToFile(expYaml, nodeYamlFile)

                          val nodeBinaryFile = java.io.File(dmDir, s"${k}.lbc")
                          saveBinaryToFile(rw.toBinary(exp), nodeBinaryFile)
                        }

                        println(s"dm.imports = ${dm.imports}")
                        println(s"dm.nodeMap = ${dm.nodeMap}")

                        // The descriptor is saved three ways in the same folder: JSON in
                        // _decisionmodel.lcc, YAML converted from that JSON, and binary.
                        val rtDMInfo = RTDecisionModelInfo(
                          dm.getRoot.name,
                          dm.inputParamsWithAliases,
                          dm.outputType,
                          dm.imports.map(_._1.name)
                        )

                        val dmFile = java.io.File(dmDir, "_decisionmodel.lcc")
                        println(s"Saving function file: ${dmFile.getAbsolutePath}...")

                        val jsonString = RTDecisionModelInfo.toJSON(rtDMInfo)

                        saveTextToFile(jsonString, dmFile)

                        val dmYamlFile = java.io.File(dmDir, "_decisionmodel.yaml")
                        val expYaml = io.circe.parser.parse(jsonString).getOrElse(io.circe.Json.Null).asYaml.spaces2
                        saveTextToFile(expYaml, dmYamlFile)

                        // Binary file
                        val dmBinaryFile = java.io.File(dmDir, "_decisionmodel.lbc")
                        saveBinaryToFile(RTDecisionModelInfo.toBinary(rtDMInfo), dmBinaryFile)

                      }

                      // The root node's name must be a key of expressionMap, or the get throws;
                      // its expression is the model's entry point beside the interpreter.
                      val wm = RTDecisionModel(
                        dm.name,
                        dm.pack,
                        dm.description,
                        dm.imports.map(_._1.name),
                        dm.exposable,
                        dm.inputParamsWithAliases,
                        dm.defaultOutputNode.declaredType,
                        dm.outputNodes.map(node => (node.name, node.declaredType)).toMap,
                        dm.getRoot.name,
                        new NonLazyExpRetriever(expressionMap.get(dm.getRoot.name).get),
                        interpreter
                      )
                      workingModels += wm

                      dm.pack.registerFunction(DMAsFunction(dm.pack, dm.name, dm.getRoot.name, dm.inputParamsWithAliases, dm.outputType))
                      println(s"------- Building decision: ${dec.name} OK")

                    } else {
                      // Names the used decisions with no built artefact: ["rates", "limits"] with
                      // only "rates" built gives ["limits"].
                      val failingAdjacents = dm.usedDecisions.filterNot(usedDecision => workingModels.exists(wm1 => wm1.name == usedDecision))
                      val errorReport = ErrorReport(Map(dm.name -> List(DecisionDependenciesFailed(dm.name, failingAdjacents))))
                      println(s"${Console.RED}>>> ${describe(errorReport)}${Console.RESET}")
                      failingModels += Tuple2(dm.name, errorReport)
                    }

                  case Left(errorReport) =>
                    // The report is printed in red, and the terminal colour is then reset.
                    println(s"${Console.RED}${describe(errorReport)}${Console.RESET}")
                    failingModels += Tuple2(dm.name, errorReport)
                }

              case dt: DTFunction =>

                val result = LuegoParser.parseSource(dt.body, dt.fileLocation, true)

                result match {
                  case ParseSuccess(matchedExpr: LuegoAst.Exp) =>

                    // Each input parameter is a (name, aliases, type) triple, and every alias
                    // takes its parameter's type, so ("age", ["a"], Int) adds "a" -> Int.
                    val aliases: Map[String, LGType] = (dt.inputParamsWithAliases flatMap {
                      ip =>
                        ip._2 map (alias => Tuple2(alias, ip._3))
                    }).toMap

                    // Parameters and aliases share one typing context; when an alias equals a
                    // parameter name, the alias entry comes last and wins.
                    val gamma: TypeContext = TypeContext(dt.inputParams.toMap ++ aliases)

                    // The function's own package is imported with "*" ahead of its declared
                    // imports.
                    val ann = ExpressionAnalyzer.annotate(gamma, matchedExpr)(using ImportsDef(Tuple2(dt.pack, "*") :: dt.imports))
                    ann match {
                      case Success(exp: TExp) =>

                        val actualOutputType = exp.typeInfo
                        // When the body's type fails the isA check against the declared output
                        // type, WrongOutputType is reported and nothing is written or registered.
                        if (!LGType.isA(actualOutputType, dt.outputType)) {

                          val error = WrongOutputType(dt.outputType, exp.typeInfo, dt.name)
                          val errorReport = ErrorReport(Map(dt.name -> List(error)))
                          failingModels += Tuple2(dt.name, errorReport)
                          println(s"${Console.RED}>>> ${describe(errorReport)}${Console.RESET}")

                        } else {

                          val typedExpressions = Map[Exp, LGType]()
                          val luegoFunctionMap = Map[LGFunctionDef, String]()

                          // The optimized IR is what is saved, kept in the runtime function and
                          // registered.
                          val irExpr = Transformer.transformRec(exp)
                          val optimExp = LuegoOptimizer.optimize(irExpr)

                          // When this folder cannot be created the files are skipped, but the
                          // function is still built and registered.
                          val funDirOpt = existingDirectory(java.io.File(runtimePath.toIO, dt.fullName.replace(".", "/")))

                          if (funDirOpt.isDefined) {

                            val funDir = funDirOpt.get

                            val rtFunInfo = RTFunctionInfo(
                              optimExp,
                              dt.inputParamsWithAliases,
                              dt.outputType,
                              dt.imports.map(_._1.name)
                            )
                            val functionFile = java.io.File(funDir, "function.lcc")

                            println(s"Saving function file: ${functionFile.getAbsolutePath}...")

                            // function.lcc holds the info JSON; expression.yaml and function.yaml
                            // are YAML converted from each JSON, and function.lbc holds the info
                            // in binary.
                            val expJsonString = rw.toJSON(rtFunInfo.e)
                            val fiJsonString = RTFunctionInfo.toJSON(rtFunInfo)
                            saveTextToFile(fiJsonString, functionFile)

                            val expYaml = io.circe.parser.parse(expJsonString).getOrElse(io.circe.Json.Null).asYaml.spaces2
                            val fiYaml = io.circe.parser.parse(fiJsonString).getOrElse(io.circe.Json.Null).asYaml.spaces2

                            saveTextToFile(expYaml, java.io.File(funDir, "expression.yaml"))
                            saveTextToFile(fiYaml, java.io.File(funDir, "function.yaml"))

                            // Binary file
                            val functionBinaryFile = java.io.File(funDir, "function.lbc")
                            saveBinaryToFile(RTFunctionInfo.toBinary(rtFunInfo), functionBinaryFile)
                          }

                          val wf = NonLazyRTFunction(
                            dt.name,
                            dt.pack,
                            dt.description,
                            dt.imports.map(_._1.name),
                            dt.exposable,
                            dt.inputParamsWithAliases,
                            dt.outputType,
                            optimExp
                          )
                          workingModels += wf

                          // Unlike decision models, functions are registered without checking
                          // whether their used decisions built successfully.
                          // A call binds the inputs by name; the body may also use their aliases.
                          val aliasLets = dt.inputParamsWithAliases.flatMap((p, alias, _) => alias.map(Let(_, Ref(p))))
                          // With ("age", ["a"], Int) the body becomes Block([Let("a",
                          // Ref("age"))], optimExp); with no aliases the optimized expression is
                          // used as is.
                          val callBody = if (aliasLets.isEmpty) optimExp else Block(aliasLets, optimExp)
                          // Only the plain inputParams are declared for the call; aliases exist
                          // only through the Let bindings in callBody.
                          dt.pack.registerFunction(DecisionAsFunction(dt.pack, dt.name, dt.inputParams, dt.outputType, callBody))
                          println(s"------- Building decision: ${dec.name} OK")
                        }

                      case Failure(errors) =>
                        // Every error from the analyzer is kept, turned from scalaz's NonEmptyList
                        // into a List.
                        val errorReport = ErrorReport(Map(dt.name -> errors.list.toList))

                        println(s"${Console.RED}>>> ${describe(errorReport)}${Console.RESET}")
                        failingModels += Tuple2(dt.name, errorReport)

                    }

                  case pe: ParseError =>
                    // Each syntax error becomes a SyntacticError carrying its message and
                    // position.
                    val errorReport = ErrorReport(Map(dt.name -> pe.errors.map(se => SyntacticError(se.getMessage, se.getPosition))))
                    println(s"${Console.RED}>>> ${describe(errorReport)}${Console.RESET}")
                    failingModels += Tuple2(dt.name, errorReport)
                }

            }

          }
        }

        // The result is a Success even when some decisions failed. Only their names are passed on;
        // each ErrorReport in failingModels was printed when it was made.
        Success(RTDecisionService(dataModel, workingModels.toList, failingModels.map(_._1).toList))

      // A cycle fails the whole build before any decision is built or written.
      case None => failure[RTDecisionService](DecisionCyclicDependencies)
    }
  }

end DecisionBuilder

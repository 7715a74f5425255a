package build_and_run

import luego.build.application.LuegoAppBuilder
import luego.runtime.application.LuegoRunner
import scalaz.{Failure, Success}

/**
 * Build, then run: builds the application in the working directory, then plays one decision on the
 * terminal, asking for each missing element until the final result.
 * Arguments: the decision's full name (e.g. acme.credit.approval), then optionally the language
 * (default: the application's first one) and an input JSON file (default: the decision's initial
 * payload).
 */
@main def explore(decisionName: String, options: String*): Unit =
  val applicationPath = os.pwd
  LuegoAppBuilder.buildFromSource(applicationPath, withPositions = true) match
    case Failure(errors) =>
      cprintln(Console.RED, errors.list.toList.mkString("\n"))
      sys.exit(1)
    case Success(_) =>
      val appInfo = LuegoAppBuilder.getLuegoAppInfo(applicationPath)
      val language = options.headOption.getOrElse(appInfo.localizedInfo.head.lang)
      val runner = LuegoRunner(applicationPath / "target" / "luego" / "app" / os.RelPath(appInfo.appId) / os.RelPath(appInfo.appVersion))
      val input = options.lift(1) match
        case Some(inputFile) => Right(os.read(os.Path(inputFile, applicationPath)))
        case None => runner.initialPayload(decisionName)
      input match
        case Left(error) => cprintln(Console.RED, error.toString)
        case Right(json) => ExploratoryTestManager(runner, decisionName, language).play(ujson.Obj.from(ujson.read(json).obj))

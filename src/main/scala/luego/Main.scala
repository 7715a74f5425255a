/*
 * Defines the Luego tool's command-line grammar with decline and turns each parsed command into an
 * IO[ExitCode]. Top-level Opts values parse single options, such as names, paths and validated
 * version strings, and combine them into subcommands. Those subcommands are grouped under five
 * top-level words: app, server, applications, application and decisions. CLI.main reads the server
 * URL, account and token from the environment, creates a synchronous sttp backend, and
 * pattern-matches the parsed command to pick an executor call.
 */
package luego

import cats.effect.{ExitCode, IO}
import cats.data.Validated
import cats.implicits._
import com.monovore.decline.Opts
import com.monovore.decline.effect.CommandIOApp
import luego.cli._
import luego.cli.exec._
import sttp.client3.{HttpClientSyncBackend, Identity, SttpBackend}

import java.nio.file.Path

// Release version 'M.m' and full semantic version 'M.m.p'
val relVerPattern = """([1-9]\d*)\.(\d+)""".r
/**
 * Both patterns are used as extractors, so the whole string must match. A major of 0 or with a
 * leading zero fails, so "0.5" and "01.2" are rejected while "1.0" is accepted.
 */
val semVerPattern = """([1-9]\d*)\.(\d+)\.(\d+)""".r

val applicationOpts: Opts[String] =
  Opts.option[String]("application", "Application name", "a", "application")

val appReleaseOpts: Opts[AppReleaseVersion] =
  Opts
    .option[String]("release", "Release number", "r", "release")
    .mapValidated {
      // For example, "2.10" yields AppReleaseVersion(2, 10), but "2.10.1" fails here because
      // relVerPattern cannot match the full string.
      case relVerPattern(major, minor) =>
        Validated.valid(AppReleaseVersion(major.toInt, minor.toInt))
      case _ =>
        Validated.invalidNel("Must be a valid release number: 'M.m'")
    }

val appVerOpts: Opts[ApplicationVersion] = Opts
  .option[String]("appVer", "Application version number", "v", "appVer")
  .mapValidated {
    // Accepts either form: "3.1.4" becomes AppPatchVersion(3, 1, 4), and "3.1" falls through to
    // the release case as AppReleaseVersion(3, 1).
    case semVerPattern(major, minor, patch) =>
      Validated.valid(
        AppPatchVersion(major.toInt, minor.toInt, patch.toInt)
      )
    case relVerPattern(major, minor) =>
      Validated.valid(AppReleaseVersion(major.toInt, minor.toInt))
    case _ =>
      Validated.invalidNel(
        "Must be a valid app version number: 'M.m.p' or 'M.m'"
      )
  }

/**
 * Shares the short flag "v" with appVerOpts; the two are combined into different subcommands, so
 * the flag never appears twice in one parser.
 */
val fullSemVerOpts: Opts[AppPatchVersion] =
  Opts
    .option[String]("patchVer", "Patch version number", "v", "patchVer")
    .mapValidated {
      case semVerPattern(major, minor, patch) =>
        Validated.valid(
          AppPatchVersion(major.toInt, minor.toInt, patch.toInt)
        )
      case _ =>
        Validated.invalidNel("Must be a valid patch version number 'M.m.p'")
    }

val decisionOpts: Opts[String] =
  Opts.option[String]("decision", "Decision name", "d", "decision")

val inputFileOpts: Opts[Path] =
  Opts.option[Path]("inputFile", "Input file", "i", "inputFile")

/**
 * Optional through orNone, so batch gets None when the option is absent. Its short flag "i"
 * matches inputFileOpts, which is used only by evaluate.
 */
val inputFolderOpts: Opts[Option[Path]] =
  Opts.option[Path]("inputFolder", "Input folder", "i", "inputFolder").orNone

val outputFolderOpts: Opts[Option[Path]] =
  Opts.option[Path]("outputFolder", "Output folder", "o", "outputFolder").orNone

/**
 * The long name is "lang" while "languages" is only the metavar shown in help. Both subcommands
 * wrap it in orNone.
 */
val languageOpts: Opts[String] =
  Opts.option[String]("lang", "Languages", "l", "languages")

/**
 * The subcommand takes no options and always yields the CleanCommand object itself, which main
 * matches against by identity.
 */
val cleanAppOpts: Opts[CleanCommand.type] =
  Opts.subcommand("clean", "clean application") {
    Opts(CleanCommand)
  }

val compileAppOpts: Opts[CompileCommand.type] =
  Opts.subcommand("compile", "compile application") {
    Opts(CompileCommand)
  }

val packageAppOpts: Opts[PackageCommand.type] =
  Opts.subcommand("package", "package application") {
    Opts(PackageCommand)
  }

val deployAppOpts: Opts[DeployCommand.type] =
  Opts.subcommand("deploy", "deploy application") {
    Opts(DeployCommand)
  }

val serverStatusOpts: Opts[ServerStatus.type] =
  Opts.subcommand("status", "Get information about server status") {
    Opts(ServerStatus)
  }

val listAppOpts: Opts[ListApps.type] =
  Opts.subcommand("list", "list applications") {
    Opts(ListApps)
  }

val listReleasesOpts: Opts[ListReleases] =
  Opts.subcommand("list-releases", "list releases") {
    applicationOpts.map { application =>
      ListReleases(application)
    }
  }

val listPatchesOpts: Opts[ListPatches] =
  Opts.subcommand("list-patches", "list patches") {
    (applicationOpts, appReleaseOpts).mapN { (application, release) =>
      ListPatches(application, release)
    }
  }

val appSwaggerOpts: Opts[ApplicationSwagger] =
  Opts.subcommand("swagger", "Generate OpenAPI interface description for an application") {
    (applicationOpts, fullSemVerOpts).mapN { (application, appPatchVersion) =>
      ApplicationSwagger(application, appPatchVersion)
    }
  }

val decisionEvaluateOpts: Opts[DecisionEvaluate] =
  // Six options are combined, and only the output folder and language may be omitted; the others
  // are required for evaluate to parse.
  Opts.subcommand("evaluate", "Evaluate a decision") {
    (
      applicationOpts,
      appVerOpts,
      decisionOpts,
      inputFileOpts,
      outputFolderOpts,
      languageOpts.orNone
    ).mapN { (application, appVer, decision, inputFile, outputFile, language) =>
      DecisionEvaluate(application, appVer, decision, inputFile, outputFile, language)
    }
  }

val decisionBatchOpts: Opts[DecisionEvaluateBatch] =
  Opts.subcommand("batch", "Evaluate decisions in batch") {
    (
      applicationOpts,
      fullSemVerOpts,
      decisionOpts,
      inputFolderOpts,
      outputFolderOpts,
      languageOpts.orNone
    ).mapN { (application, appPatchVersion, decision, inputFolder, outputFolder, language) =>
      DecisionEvaluateBatch(
        application,
        appPatchVersion,
        decision,
        inputFolder,
        outputFolder,
        language
      )
    }
  }

/**
 * The orElse chain tries each subcommand in turn. Its result type widens to AppCommand, which all
 * four command objects must share.
 */
val appCommands: Opts[AppCommand] =
  Opts.subcommand("app", "Build commands on an application") {
    cleanAppOpts orElse compileAppOpts orElse packageAppOpts orElse deployAppOpts
  }

val serverCommands: Opts[ServerStatus.type] =
  Opts.subcommand("server", "Functionality on servers") {
    serverStatusOpts
  }

val applicationsCommands: Opts[ApplicationsCommand] =
  Opts.subcommand("applications", "Functionality on applications") {
    listAppOpts orElse listReleasesOpts orElse listPatchesOpts
  }

val applicationCommands: Opts[ApplicationSwagger] =
  Opts.subcommand("application", "Work with one application") {
    appSwaggerOpts
  }

val decisionCommands: Opts[DecisionCommand] =
  Opts.subcommand("decisions", "Functionality on decisions") {
    decisionEvaluateOpts orElse decisionBatchOpts
  }

object CLI
    extends CommandIOApp(
      name = "run",
      header = "Command line interface for Luego developer tool",
      version = "0.2.0"
    ) {

  override def main: Opts[IO[ExitCode]] = {
    // Falls back to a local server on port 9000 when PROVINGLY_SERVER_URL is unset.
    val baseURL = sys.env.getOrElse("PROVINGLY_SERVER_URL", "http://localhost:9000")
    val tokenOpt = sys.env.get("PROVINGLY_TOKEN")
    val accountOpt = sys.env.get("PROVINGLY_ACCOUNT")
    // Declared implicit so that executor calls below taking an implicit SttpBackend can receive
    // it.
    implicit val backend: SttpBackend[Identity, Any] = HttpClientSyncBackend()

    // Alphanumeric infix methods share one precedence and associate left, so map applies to the
    // whole orElse chain rather than only to decisionCommands.
    appCommands orElse serverCommands orElse applicationsCommands orElse applicationCommands orElse decisionCommands map {
      // The three local build commands need no credentials and return their executor's own exit
      // code.
      case CleanCommand                => CleanExec.clean()
      case CompileCommand              => CompileExec.compile()
      case PackageCommand              => PackageExec.pack()
      case DeployCommand =>
        (accountOpt, tokenOpt) match {
          case (Some(account), Some(token)) => DeployExec.deploy(baseURL, account, token)
          // Deploy needs both account and token. When either is absent, missingEnvVars receives
          // both options, and its result is replaced by ExitCode.Error.
          case _ => CommandExec.missingEnvVars(accountOpt, tokenOpt).as(ExitCode.Error)
        }
      // Status is the only server call that proceeds without a token, passing an empty string
      // instead, and it reports Success whenever the IO completes.
      case ServerStatus                => ServerExec.serverInfo(baseURL, tokenOpt.getOrElse("")).as(ExitCode.Success)
      case ListApps =>
        (accountOpt, tokenOpt) match {
          // Success is reported whenever listApps completes; only a failed IO would prevent that
          // exit code.
          case (Some(account), Some(token)) => ApplicationExec.listApps(baseURL, account, token).as(ExitCode.Success)
          case _ => CommandExec.missingEnvVars(accountOpt, tokenOpt).as(ExitCode.Error)
        }
      case listReleases: ListReleases =>
        (accountOpt, tokenOpt) match {
          case (Some(account), Some(token)) =>
            // The parsed ListReleases value, which carries the application name, is passed through
            // unchanged.
            ApplicationExec.listReleases(baseURL, account, token, listReleases).as(ExitCode.Success)
          case _ => CommandExec.missingEnvVars(accountOpt, tokenOpt).as(ExitCode.Error)
        }
      case listPatches: ListPatches =>
        (accountOpt, tokenOpt) match {
          case (Some(account), Some(token)) =>
            // ListPatches carries both the application and the validated AppReleaseVersion from
            // the release option.
            ApplicationExec.listPatches(baseURL, account, token, listPatches).as(ExitCode.Success)
          case _ => CommandExec.missingEnvVars(accountOpt, tokenOpt).as(ExitCode.Error)
        }
      case appSwagger: ApplicationSwagger =>
        (accountOpt, tokenOpt) match {
          case (Some(account), Some(token)) =>
            // The swagger request always carries a full M.m.p version, because fullSemVerOpts
            // accepts nothing shorter.
            ApplicationExec.getSwagger(baseURL, account, token, appSwagger).as(ExitCode.Success)
          case _ => CommandExec.missingEnvVars(accountOpt, tokenOpt).as(ExitCode.Error)
        }
      case evalDecision: DecisionEvaluate =>
        (accountOpt, tokenOpt) match {
          case (Some(account), Some(token)) =>
            // For evaluate, the version may be either a release or a patch version, as parsed by
            // appVerOpts.
            DecisionExec
              .evaluateDecision(baseURL, account, token, evalDecision)
              .as(ExitCode.Success)
          case _ => CommandExec.missingEnvVars(accountOpt, tokenOpt).as(ExitCode.Error)
        }
      case batchDecision: DecisionEvaluateBatch =>
        (accountOpt, tokenOpt) match {
          case (Some(account), Some(token)) =>
            // For batch, a full patch version is required, and the input and output folders may
            // each be None.
            DecisionExec
              .evaluateDecisionBatch(baseURL, account, token, batchDecision)
              .as(ExitCode.Success)
          case _ => CommandExec.missingEnvVars(accountOpt, tokenOpt).as(ExitCode.Error)
        }
    }
  }

}

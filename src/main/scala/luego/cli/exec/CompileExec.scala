/*
 * Reads the application sources under src/main of the working directory, builds them with
 * positions kept, and turns the result into an exit code. The runtime path is derived from the app
 * id and version, and it is printed only when reading fails.
 */
package luego
package cli
package exec

import luego.build.application.{DTLuegoApp, LuegoAppBuilder}

import cats.effect.*
import scalaz.*

object CompileExec {

  def compile(): IO[ExitCode] = IO {

    val pwd = os.pwd
    println(s">> Compiling at $pwd")

    val applicationPath    = pwd
    val applicationSrcPath = applicationPath / "src/main"

    // TODO Allow passing parameter
    val appInfo = LuegoAppBuilder.getLuegoAppInfo(applicationPath)

    // With app id demo and version 1.0 this gives target/luego/app/demo/1.0 under the working
    // directory.
    val applicationRuntimePath = applicationPath / "target/luego/app" / os.RelPath(appInfo.appId) / os.RelPath(
      appInfo.appVersion
    )

    // Read application
    DTLuegoApp.readDTLuegoApp(applicationSrcPath) match
      case Failure(s) =>
        println(s"applicationSrcPath: $applicationSrcPath")
        println(s"applicationRuntimePath: $applicationRuntimePath")
        println(s"** Error when reading application config $s")
        ExitCode.Error

      case Success(luegoApp) =>
        println(s"App configuration has been read successfully")

        // Compile
        println(s"----------- COMPILE -----------------------")
        LuegoAppBuilder.build(luegoApp, withPositions = true) match
          case Success(rtApp) =>
            // A successful build still fails the command if any model failed; only an empty
            // failing list gives success.
            if rtApp.failingModels.nonEmpty then
              println(s"Failing models: ${rtApp.failingModels.mkString(", ")}")
              ExitCode.Error
            else
              println(
                s"Working models: ${rtApp.workingModels.map(_.name).mkString(", ")}"
              )
              ExitCode.Success

          case Failure(e) =>
            println(s"** Build error: $e")
            ExitCode.Error
  }
}

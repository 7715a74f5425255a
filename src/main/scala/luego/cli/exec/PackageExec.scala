package luego.cli.exec

import cats.effect.{ExitCode, IO}
import luego.build.application.LuegoAppBuilder

/** Packages the application in the current directory
  */
object PackageExec {
  def pack(): IO[ExitCode] =
    packageFile(os.pwd).map(_.fold(ExitCode.Error)(_ => ExitCode.Success))

  /**
   * Writes target/luego/<appId>.zip holding the compiled version named in luego.application.yaml,
   * as the entries <appId>/<appVersion>/... and <appId>/<appVersion>-info.yaml, and gives its path.
   * The application is compiled first when target holds no such version; a failing compile gives
   * None and no package.
   */
  def packageFile(applicationPath: os.Path): IO[Option[os.Path]] = {
    IO {
      println(s">> Packaging application at ${applicationPath}")
      LuegoAppBuilder.getLuegoAppInfo(applicationPath)
    }.flatMap { appInfo =>
      val targetLuego = applicationPath / "target" / "luego"
      val versionFolder = targetLuego / "app" / os.RelPath(appInfo.appId) / os.RelPath(appInfo.appVersion)
      val compiled = if (os.exists(versionFolder)) IO.pure(ExitCode.Success) else CompileExec.compile()
      compiled.map {
        case ExitCode.Success =>
          val zipFile = LuegoAppBuilder.zipVersion(targetLuego, appInfo.appId, appInfo.appVersion)
          println(s"Package: $zipFile")
          Some(zipFile)
        case _ =>
          println("** No package: the application does not compile")
          None
      }
    }
  }
}

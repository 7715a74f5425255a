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
      val appFolder = applicationPath / "target" / "luego" / "app" / os.RelPath(appInfo.appId)
      val versionFolder = appFolder / os.RelPath(appInfo.appVersion)
      val compiled = if (os.exists(versionFolder)) IO.pure(ExitCode.Success) else CompileExec.compile()
      compiled.map {
        case ExitCode.Success =>
          val zipFile = applicationPath / "target" / "luego" / os.RelPath(s"${appInfo.appId}.zip")
          // os.zip adds to an existing archive, so the old package is removed first.
          os.remove(zipFile)
          val infoFile = appFolder / os.RelPath(s"${appInfo.appVersion}-info.yaml")
          val entries = Seq(versionFolder -> os.sub / appInfo.appId / appInfo.appVersion) ++
            Option.when(os.exists(infoFile))(infoFile -> os.sub / appInfo.appId / infoFile.last)
          os.zip(zipFile, entries.map(os.zip.ZipSource.fromPathTuple))
          println(s"Package: $zipFile")
          Some(zipFile)
        case _ =>
          println("** No package: the application does not compile")
          None
      }
    }
  }
}

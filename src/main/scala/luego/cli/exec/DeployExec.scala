package luego.cli.exec

import cats.effect.{ExitCode, IO}
import luego.build.application.LuegoAppBuilder
import luego.semVerPattern
import sttp.client3.*

/** Deploys the application in the current directory
  */
object DeployExec {

  /**
   * Packages the application (as `app package` does) and PUTs the package as the patch named by
   * appVersion (M.m.p) of its release. The exit code is Error when the server refuses it.
   */
  def deploy(baseURL: String, account: String, token: String, applicationPath: os.Path = os.pwd)(implicit
      backend: SttpBackend[Identity, Any]
  ): IO[ExitCode] = {
    PackageExec.packageFile(applicationPath).map {
      case None => ExitCode.Error
      case Some(zipFile) =>
        val appInfo = LuegoAppBuilder.getLuegoAppInfo(applicationPath)
        appInfo.appVersion match {
          case semVerPattern(major, minor, _) =>
            val uri =
              uri"$baseURL/api/v1/apps/${appInfo.appId}/releases/$major.$minor/patches/${appInfo.appVersion}?account=$account"
            println(s">> Deploy application at ${applicationPath} to $uri")
            val response = basicRequest.auth
              .bearer(token)
              .contentType("application/zip")
              .body(os.read.bytes(zipFile))
              .put(uri)
              .send(backend)
            println(response.body)
            if (response.isSuccess) ExitCode.Success else ExitCode.Error
          case other =>
            println(s"** appVersion '$other' in luego.application.yaml is not a patch version 'M.m.p'")
            ExitCode.Error
        }
    }
  }
}

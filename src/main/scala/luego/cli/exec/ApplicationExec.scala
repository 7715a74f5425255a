/*
 * Queries a remote HTTP API for apps, releases, patches and OpenAPI specs, and prints each raw
 * answer. Every public method builds a URI with the account as a query parameter and passes it to
 * one shared GET helper, which runs inside IO so nothing is sent until the effect runs.
 */
package luego
package cli
package exec

import cats.effect.*
import sttp.client3.*
import sttp.model.Uri

object ApplicationExec {

  def getSwagger(baseURL: String, account: String, token: String, appSwagger: ApplicationSwagger)(
      implicit backend: SttpBackend[Identity, Any]
  ): IO[Unit] = {

    val format = "OpenAPI3Yaml"
    // Only major and minor go into the path, so a patch version with major 2 and minor 3 asks for
    // release 2.3.
    val vernum = s"${appSwagger.appPatchVersion.major}.${appSwagger.appPatchVersion.minor}"
    get(uri"$baseURL/api/v1/apps/${appSwagger.application}/releases/$vernum/swagger?account=$account&format=$format", token)
  }

  def listApps(baseURL: String, account: String, token: String)(implicit backend: SttpBackend[Identity, Any]): IO[Unit] =
    get(uri"$baseURL/api/v1/apps?account=$account", token)

  def listReleases(baseURL: String, account: String, token: String, listReleases: ListReleases)(
      implicit backend: SttpBackend[Identity, Any]
  ): IO[Unit] =
    get(uri"$baseURL/api/v1/apps/${listReleases.application}/releases?account=$account", token)

  def listPatches(baseURL: String, account: String, token: String, listPatches: ListPatches)(
      implicit backend: SttpBackend[Identity, Any]
  ): IO[Unit] =
    get(
      uri"$baseURL/api/v1/apps/${listPatches.application}/releases/${listPatches.release.asString}/patches?account=$account",
      token
    )

  /** Sends a GET with the bearer token and prints the URI and the answer. */
  private def get(uri: Uri, token: String)(implicit backend: SttpBackend[Identity, Any]): IO[Unit] =
    IO {
      println(s"Getting $uri")

      val response =
        basicRequest.auth
          .bearer(token)
          .get(uri)
          .send(backend)

      // The body is an Either, so an error status prints as a Left with its text and does not fail
      // the IO.
      println(response.body)
    }

}

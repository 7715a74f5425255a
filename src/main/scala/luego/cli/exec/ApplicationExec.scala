package luego
package cli
package exec

import cats.effect.*
import sttp.client3.*

object ApplicationExec {

  def getSwagger(baseURL: String, account: String, token: String, appSwagger: ApplicationSwagger)(
      implicit backend: SttpBackend[Identity, Any]
  ): IO[Unit] = {

    IO {

      val format = "OpenAPI3Yaml"
      // The release path uses only major and minor, e.g. "2.3".
      val vernum = s"${appSwagger.appPatchVersion.major}.${appSwagger.appPatchVersion.minor}"
      val uri    = uri"$baseURL/api/v1/apps/${appSwagger.application}/releases/$vernum/swagger?account=$account&format=$format"
      println(s"Getting $uri")

      val response =
        basicRequest.auth
          .bearer(token)
          .get(uri)
          .send(backend)

      // The body is an Either and is printed as it is. An error status does not fail the IO.
      println(response.body)
    }
  }

}

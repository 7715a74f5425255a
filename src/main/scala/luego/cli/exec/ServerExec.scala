/*
 * Sends a bearer-authenticated GET for the server status and prints the reply when the returned IO
 * runs.
 */
package luego.cli.exec

import cats.effect.IO
import sttp.client3.{Identity, SttpBackend, UriContext, basicRequest}

/** Provides server info operations
  */
object ServerExec {
  def serverInfo(baseURL: String, token: String)(implicit
      backend: SttpBackend[Identity, Any]
  ): IO[Unit] = {
    IO {
      val response = basicRequest
        .auth
        .bearer(token)
        .get(uri"$baseURL/v1/serverStatus")
        .send(backend)

      // Prints the Either itself, so the output reads Right(...) on success or Left(...) on an
      // error status.
      println(response.body)
    }
  }
}

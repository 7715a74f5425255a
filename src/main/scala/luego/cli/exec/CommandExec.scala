/*
 * Prints a hint for each missing account or token setting, so both lines appear when both options
 * are empty.
 */
package luego
package cli
package exec

import cats.effect._

object CommandExec {

  def missingEnvVars(accountOpt: Option[String], tokenOpt: Option[String]): IO[Unit] =
    IO {
      if accountOpt.isEmpty then println("Missing account. Please set environment variable PROVINGLY_ACCOUNT.")
      if tokenOpt.isEmpty then println("Missing token. Please set environment variable PROVINGLY_TOKEN.")
    }
}

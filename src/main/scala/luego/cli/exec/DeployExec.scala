package luego.cli.exec

import cats.effect.{ExitCode, IO}

/** Deploys the application in the current directory
  */
object DeployExec {
  def deploy(): IO[ExitCode] = {
    IO {
      // os.pwd is read when the IO runs, not when deploy() is called.
      val pwd = os.pwd
      println(s">> Deploy application at ${pwd} to ...")

      ExitCode.Success
    }
  }
}

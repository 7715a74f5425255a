package luego.cli.exec

import cats.effect.{ExitCode, IO}

/** Packages the application in the current directory
  */
object PackageExec {
  def pack(): IO[ExitCode] = {
    IO {
      // os.pwd is read when the IO runs, not when pack() is called.
      val pwd = os.pwd
      println(s">> Packaging application at ${pwd}")

      ExitCode.Success
    }
  }
}

/*
 * Runs the builder's clean step for the working directory inside IO, and reports success whenever
 * that step returns.
 */
package luego
package cli
package exec

import luego.build.application.LuegoAppBuilder

import cats.effect._

object CleanExec {

  def clean(): IO[ExitCode] = IO {

    val pwd = os.pwd
    println(s">> CleanExec.clean $pwd")

    // Application path
    val applicationPath = os.pwd
    println(s"Application path = ${applicationPath.toString}")

    LuegoAppBuilder.clean(applicationPath)
    ExitCode.Success
  }
}

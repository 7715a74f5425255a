package luego.cli.exec

import cats.effect.IO
import luego.cli.{ApplicationVersion, DecisionEvaluate, DecisionEvaluateBatch}
import sttp.client3._

import java.nio.file.Path

/** Decision operations
  */
object DecisionExec {
  /**
   * The backend is synchronous (Identity) and supplied implicitly by the caller, so any request
   * here blocks while the IO runs.
   */
  def evaluateDecision(
      baseURL: String,
      account: String,
      token: String,
      evaluateDecision: DecisionEvaluate
  )(implicit
      backend: SttpBackend[Identity, Any]
  ): IO[Unit] = IO {
    import evaluateDecision.*
    evaluateFile(baseURL, account, token, application, appVer, decision, os.Path(inputFile, os.pwd), outputFile, language)
  }

  /** Evaluates every `*.json` file of the input folder (default: the working directory), in name order. */
  def evaluateDecisionBatch(
      baseURL: String,
      account: String,
      token: String,
      decisionBatch: DecisionEvaluateBatch
  )(implicit
      backend: SttpBackend[Identity, Any]
  ): IO[Unit] = IO {
    import decisionBatch.*
    val inputFiles = os.list(inputFolder.fold(os.pwd)(os.Path(_, os.pwd))).filter(f => os.isFile(f) && f.ext == "json")
    inputFiles.foreach { inputFile =>
      println(s">> ${inputFile.last}")
      evaluateFile(baseURL, account, token, application, appPatchVersion, decision, inputFile, outputFolder, language)
    }
  }

  /**
   * POSTs the input file's content to the decision's evaluate call. A successful answer is printed,
   * or written to the output folder under the input file's name; an error answer is printed with
   * its status and written nowhere.
   */
  private def evaluateFile(
      baseURL: String,
      account: String,
      token: String,
      application: String,
      appVer: ApplicationVersion,
      decision: String,
      inputFile: os.Path,
      outputFolder: Option[Path],
      language: Option[String]
  )(implicit backend: SttpBackend[Identity, Any]): Unit = {
    // A None language leaves the parameter out, and the server takes the application's first one.
    val uri =
      uri"$baseURL/api/v1/apps/$application/releases/${appVer.asString}/decisions/$decision?account=$account&lang=$language"

    val response = basicRequest.auth
      .bearer(token)
      .contentType("application/json")
      .body(os.read(inputFile))
      .post(uri)
      .send(backend)

    (response.body, outputFolder) match {
      case (Right(answer), Some(folder)) =>
        val outputFile = os.Path(folder, os.pwd) / inputFile.last
        os.write.over(outputFile, answer, createFolders = true)
        println(s"Written $outputFile")
      case (Right(answer), None) => println(answer)
      case (Left(error), _)      => println(s"Error ${response.code.code}: $error")
    }
  }
}

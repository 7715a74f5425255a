/*
 * Runs the CLI's server-facing executors against a DecisionServer started on port 0 and checks the
 * text they print to the console. The PER_CLASS lifecycle makes the field initializers run once
 * for the whole class, in order: start the server on a temporary store, copy the example loan
 * sources, build them, then deploy them. Every test therefore sees one deployed release 1.0.0 of
 * loan. The input JSON files are written once into a temporary folder and evaluated by file name.
 * stop() shuts the server after the last test.
 */
package luego.cli.exec

import cats.effect.{ExitCode, IO}
import cats.effect.unsafe.implicits.global
import luego.build.application.LuegoAppBuilder
import luego.cli.*
import luego.stubs.DecisionServer
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import sttp.client3.{HttpClientSyncBackend, Identity, SttpBackend}

/**
 * The server commands through their executors, against the stand-in server on a free loopback
 * port; the example application is compiled, packaged and deployed once for all of them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ServerCommandsTest {

  /**
   * Synchronous sttp backend, given implicitly to the calls below that need one. It is declared
   * before deployed because field initializers run top to bottom.
   */
  implicit val backend: SttpBackend[Identity, Any] = HttpClientSyncBackend()
  val store  = os.temp.dir()
  /**
   * Port 0 lets the system choose a free port; base reads the bound port back from the server's
   * address.
   */
  val server = DecisionServer.start(store, 0)
  val base   = s"http://localhost:${server.getAddress.getPort}"
  val app    = os.temp.dir() / "loan"
  /**
   * The build and deployment happen here, once. packageAndDeploy checks this exit code, and every
   * other test relies on the release it puts on the server.
   */
  val deployed: ExitCode = {
    os.copy(os.pwd / "examples" / "loan" / "src", app / "src", createFolders = true)
    // The build output lands under app/target/luego, where packageAndDeploy lists loan.zip.
    LuegoAppBuilder.buildFromSource(app, withPositions = true)
    DeployExec.deploy(base, "acme", "token", app).unsafeRunSync()
  }

  /**
   * The other inputs are made from this text by replacement, so edits must keep the exact
   * substrings they search for: "\"age\": 30, " and "\"email\"".
   */
  val applicant = """{"LGType_": "acme.credit.Applicant", "age": 30, "income": 4000, "risk": "Medium", "email": []}"""
  val inputs = os.temp.dir()
  os.write(inputs / "complete.json", s"""{"applicant": $applicant}""")
  // noAge removes the age member entirely, so its value is missing. badAge replaces 30 with a
  // text, so the value has the wrong type.
  os.write(inputs / "noAge.json", s"""{"applicant": ${applicant.replace("\"age\": 30, ", "")}}""")
  os.write(inputs / "badAge.json", s"""{"applicant": ${applicant.replace("30", "\"old\"")}}""")

  @AfterAll def stop(): Unit = server.stop(0)

  /** What the IO prints: run on this thread (syncStep), so Console.withOut catches it. */
  def out(io: IO[?]): String = {
    val buffer = java.io.ByteArrayOutputStream()
    // Anything the IO prints while its steps run goes into buffer instead of the console. The
    // value the IO produces is discarded.
    Console.withOut(buffer)(io.syncStep(Int.MaxValue).unsafeRunSync())
    buffer.toString
  }

  /**
   * Evaluates the decision in release 1.0 of loan on the named file from inputs. With outputFolder
   * the answer goes to a file named after the input; without it, the answer appears in the printed
   * text.
   */
  def evaluate(decision: String, input: String, outputFolder: Option[os.Path] = None): String =
    out(DecisionExec.evaluateDecision(base, "acme", "token",
      DecisionEvaluate("loan", AppReleaseVersion(1, 0), decision, (inputs / input).toNIO, outputFolder.map(_.toNIO), None)))

  @Test def packageAndDeploy(): Unit = {
    assertEquals(ExitCode.Success, deployed)
    // The package must contain the compiled model at loan/1.0.0/<package path>/_decisionmodel.lbc.
    // The assertion message lists every entry when it is absent.
    val entries = os.unzip.list(app / "target" / "luego" / "loan.zip").map(_.toString).toSeq
    assertTrue(entries.contains("loan/1.0.0/acme/credit/approval/_decisionmodel.lbc"), entries.mkString(", "))
    // The deployed model is found in the server's store, under account, app and version folders.
    assertTrue(os.isFile(store / "acme" / "loan" / "1.0.0" / "acme" / "credit" / "approval" / "_decisionmodel.lbc"))
  }

  @Test def serverStatus(): Unit =
    // The server information is asked for with an empty token.
    assertTrue(out(ServerExec.serverInfo(base, "")).contains("\"runtimeVersion\":\"0.3.0\""))

  @Test def listApps(): Unit =
    assertTrue(out(ApplicationExec.listApps(base, "acme", "token")).contains("""Right(["loan"])"""))

  @Test def listReleases(): Unit = {
    assertTrue(out(ApplicationExec.listReleases(base, "acme", "token", ListReleases("loan"))).contains("""Right(["1.0"])"""))
    // An unknown app prints a Left instead of failing the IO.
    assertTrue(out(ApplicationExec.listReleases(base, "acme", "token", ListReleases("nope"))).contains("Left("))
  }

  @Test def listPatches(): Unit =
    assertTrue(
      out(ApplicationExec.listPatches(base, "acme", "token", ListPatches("loan", AppReleaseVersion(1, 0))))
        .contains("""Right(["1.0.0"])""")
    )

  @Test def swagger(): Unit =
    assertTrue(
      out(ApplicationExec.getSwagger(base, "acme", "token", ApplicationSwagger("loan", AppPatchVersion(1, 0, 0))))
        .contains("acme.credit.approval")
    )

  @Test def evaluateDecision(): Unit = {
    val outputFolder = os.temp.dir() / "out"
    evaluate("acme.credit.approval", "complete.json", Some(outputFolder))
    // The output file holds the result as JSON, with its kind and the boolean output.
    assertEquals("""{"type":"Known","output":true}""", os.read(outputFolder / "complete.json"))
    val missing = evaluate("acme.credit.approval", "noAge.json")
    // A missing age is answered as MissingData naming the member, not as an error.
    assertTrue(missing.contains("\"MissingData\"") && missing.contains("\"member\":\"age\""), missing)
  }

  @Test def evaluateErrors(): Unit = {
    // An unknown decision name gives HTTP 404. A wrongly typed member gives 400 and names that
    // member.
    assertTrue(evaluate("acme.credit.unknown", "complete.json").contains("Error 404"))
    val invalid = evaluate("acme.credit.approval", "badAge.json")
    assertTrue(invalid.contains("Error 400") && invalid.contains("age"), invalid)
    // a text that is no date is refused like any input that does not fit, not a server error
    os.write.over(inputs / "badDate.json", s"""{"applicant": ${applicant.replace("\"email\"", "\"employedSince\": \"last year\", \"email\"")}}""")
    val badDate = evaluate("acme.credit.approval", "badDate.json")
    assertTrue(badDate.contains("Error 400") && badDate.contains("employedSince"), badDate)
  }

  @Test def batch(): Unit = {
    val outputFolder = os.temp.dir() / "out"
    // Runs the decision on every file in inputs. badDate.json is among them if evaluateErrors ran
    // first.
    out(DecisionExec.evaluateDecisionBatch(base, "acme", "token",
      DecisionEvaluateBatch("loan", AppPatchVersion(1, 0, 0), "acme.credit.approval", Some(inputs.toNIO), Some(outputFolder.toNIO), Some("en"))))
    // the refused input (badAge) leaves no answer file
    assertEquals(Seq("complete.json", "noAge.json"), os.list(outputFolder).map(_.last))
  }

  @Test def missingAccountOrToken(): Unit = {
    // Each missing value gets its own message naming its environment variable, with a trailing
    // newline.
    assertEquals("Missing account. Please set environment variable PROVINGLY_ACCOUNT.\n", out(CommandExec.missingEnvVars(None, Some("token"))))
    assertEquals("Missing token. Please set environment variable PROVINGLY_TOKEN.\n", out(CommandExec.missingEnvVars(Some("acme"), None)))
  }
}

/*
 * Runs the compile and clean commands of the command-line tool on fresh copies of the loan example
 * and checks their exit codes and printed reports. After a successful compile, LuegoRunner loads
 * the runtime folder under target/luego and evaluates decisions from JSON inputs. Most tests first
 * edit the copied sources to add packages, models and functions, or to break them. Two tests
 * compile twice without cleaning to check that changed sources are written again.
 */
package luego.cli.exec

import cats.effect.{ExitCode, IO}
import luego.runtime.application.LuegoRunner
import luego.runtime.results.{Known, MissingGroup, ResultWrite}
import luego.utils.FileUtils
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** `run app compile` and `run app clean` on a copy of examples/loan, and its compiled decisions run by LuegoRunner. */
class AppCompileTest {

  /** A copy of the example below a folder named `main`, which the source-folder check once refused. */
  private def copyOfExample(): os.Path = {
    val app = os.temp.dir(prefix = "luego-") / "main" / "loan"
    // Every test works on its own temporary copy, so edits never reach examples/loan.
    os.copy(os.pwd / "examples" / "loan" / "src", app / "src", createFolders = true)
    app
  }

  /** Runs a CLI job in `app` as its working directory; gives its exit code and what it printed. */
  private def runIn(app: os.Path)(job: => IO[ExitCode]): (ExitCode, String) = {
    val out = new java.io.ByteArrayOutputStream()
    val code = Console.withOut(out) {
      // syncStep(Int.MaxValue) runs the IO synchronously as far as it can. toOption.get fails the
      // test if the job stops at an asynchronous step. The working directory of os-lib is app only
      // while the job runs.
      os.dynamicPwd.withValue(app)(job.syncStep(Int.MaxValue).unsafeRunSync().toOption.get)
    }
    (code, out.toString)
  }

  /**
   * Relative to the app: the runtime of app loan, version 1.0.0.
   */
  private val runtime = os.sub / "target" / "luego" / "app" / "loan" / "1.0.0"
  /**
   * With income 4000 this applicant passes several checks below. One test removes its age to get a
   * missing value.
   */
  private val applicant = """{"LGType_": "acme.credit.Applicant", "age": 30, "income": 4000, "risk": "Medium", "email": []}"""

  @Test def compileTwiceThenClean(): Unit = {
    val app = copyOfExample()
    // a second type package, imported by the first one
    val luego = app / "src" / "main" / "luego" / "acme"
    // The new package acme.common is imported by acme.credit, so the compile has to resolve an
    // import between two packages.
    os.write(luego / "common" / "datatypes.luego", "package acme.common\n\nenum Currency { EUR, USD }\n", createFolders = true)
    os.write.over(luego / "credit" / "datatypes.luego", os.read(luego / "credit" / "datatypes.luego")
      .replace("package acme.credit\n", "package acme.credit\nimport acme.common.*\n"))
    val (code, out) = runIn(app)(CompileExec.compile())
    assertEquals(ExitCode.Success, code, out)
    assertTrue(out.contains("Working models:") && out.contains("affordable") && out.contains("approval"), out)
    val rt = app / runtime
    // The app descriptor, the spec and the build info must exist, along with the credit type
    // package in four forms and .lbc files for the function, the decision model and two of its
    // nodes.
    for (f <- Seq("luego.application.yaml", "openapi-spec.yaml", "build_info.yaml", "acme/credit/datatypes.json",
                  "acme/credit/datatypes.yaml", "acme/credit/datatypes.bbdm", "acme/credit/datatypes_en.json",
                  "acme/credit/affordable/function.lbc", "acme/credit/approval/_decisionmodel.lbc",
                  "acme/credit/approval/approved.lbc", "acme/credit/approval/highIncome.lbc"))
      assertTrue(os.exists(rt / os.RelPath(f)), f)

    val spec = io.circe.yaml.parser.parse(os.read(rt / "openapi-spec.yaml")).toOption.get
    val paths = spec.hcursor.downField("paths")
    // The spec needs a POST path for the approval decision and a schema named after Applicant.
    assertTrue(paths.downField("/api/v1/apps/loan/releases/1.0.0/decisions/acme.credit.approval").downField("post").succeeded, spec.spaces2)
    assertTrue(spec.hcursor.downField("components").downField("schemas").downField("acme.credit.Applicant").succeeded)
    // a local date-time has no offset: a pattern, not the format date-time (which needs one)
    val dateTime = _root_.luego.build.openapi.OpenApiGenerator.schema(_root_.luego.types.LocalDateTimeType, scala.collection.mutable.Map())
    // The local date-time pattern must accept 2019-05-01T10:00, which has no seconds and no
    // offset.
    assertTrue("2019-05-01T10:00".matches(dateTime.hcursor.get[String]("pattern").toOption.get), dateTime.noSpaces)

    val zip = os.zip.open(app / "target" / "luego" / "loan.zip")
    try {
      // The zip holds one top folder, loan, with the version folder and an info file inside it.
      assertEquals(Seq("loan"), os.list(zip).map(_.last))
      assertEquals(Set("1.0.0", "1.0.0-info.yaml"), os.list(zip / "loan").map(_.last).toSet)
    } finally zip.close()
    // FileUtils unpacks the package too, folder entries and all, and keeps no handle open on it
    val zipFile = app / "target" / "luego" / "loan.zip"
    try {
      // The file is checked and removed under os.pwd, the working directory, and finally removes
      // it even when the check fails.
      FileUtils.extractZip(zipFile.toString) // into the working directory
      assertTrue(os.isFile(os.pwd / "loan" / "1.0.0" / "acme" / "credit" / "approval" / "_decisionmodel.lbc"))
    } finally os.remove.all(os.pwd / "loan")
    FileUtils.unzipFile(zipFile.toString, (app / "unzipped").toIO)
    // Lists this process's open descriptors under /proc/self/fd and checks that none links to the
    // zip. Try skips descriptors whose link cannot be read.
    assertFalse(os.list(os.root / "proc" / "self" / "fd").exists(fd => scala.util.Try(os.readLink.absolute(fd)).toOption.contains(zipFile)))

    // a second compile without clean writes the changed function and decision model again
    val credit = app / "src" / "main" / "luego" / "acme" / "credit"
    // The multiplier drops from 12 to 6 and the threshold from 3000 to 2500. The saved yaml files
    // must show the new numbers after the second compile.
    os.write.over(credit / "affordable.fun.yaml", os.read(credit / "affordable.fun.yaml").replace("* 12", "* 6"))
    os.write.over(credit / "approval.dm.yaml", os.read(credit / "approval.dm.yaml").replace(">= 3000", ">= 2500"))
    assertEquals(ExitCode.Success, runIn(app)(CompileExec.compile())._1, "a second compile without clean")
    assertTrue(os.read(rt / "acme/credit/affordable/expression.yaml").contains("v: 6"))
    assertTrue(os.read(rt / "acme/credit/approval/highIncome.yaml").contains("v: 2500"))
    assertEquals(ExitCode.Success, runIn(app)(CleanExec.clean())._1)
    // clean removes the whole target/luego folder.
    assertFalse(os.exists(app / "target" / "luego"))
  }

  @Test def typeErrorMakesAFailingModel(): Unit = {
    val app = copyOfExample()
    val fun = app / "src" / "main" / "luego" / "acme" / "credit" / "affordable.fun.yaml"
    os.write.over(fun, os.read(fun).replace("a.income * 12 >= amount", "a.income * 12 >= true"))
    val (code, out) = runIn(app)(CompileExec.compile())
    assertEquals(ExitCode.Error, code, out)
    assertTrue(out.contains("Failing models: affordable"), out)
    assertTrue("affordable - \\w+: .* at 1:\\d+".r.findFirstIn(out).isDefined, out)
  }

  @Test def functionImportingTheStatsAndLinearAlgebraLibraries(): Unit = {
    val app = copyOfExample()
    os.write(app / "src" / "main" / "luego" / "acme" / "credit" / "spread.fun.yaml",
      "imports: [luego.stats.*, luego.linalg.*]\ninputs:\n  - name: xs\n    type: List[Number]\noutput: Number\n" +
      "definition: |\n  stdDev(xs) + dotProduct(xs, xs)\n")
    assertEquals(ExitCode.Success, runIn(app)(CompileExec.compile())._1)
    // For xs = 1, 2, 3, dotProduct is 1 + 4 + 9 = 14. The deviations from mean 2 square to 2, and
    // 2 / 3 under the root gives stdDev, which the expected value adds.
    val result = LuegoRunner(app / runtime).evaluate("acme.credit.spread", """{"xs": [1, 2, 3]}""", "en").toOption.get._1
    assertEquals(14 + math.sqrt(2.0 / 3), result.asInstanceOf[Known[Double]].value, 1e-9)
  }

  @Test def atLeastNodeOfADecisionModel(): Unit = {
    val app = copyOfExample()
    val dm = app / "src" / "main" / "luego" / "acme" / "credit" / "approval.dm.yaml"
    // The replace needs the exact spacing of approval.dm.yaml. It makes solvent an AtLeast node
    // that needs 2 of its children.
    os.write.over(dm, os.read(dm).replace("node: solvent,    type: Or,", "node: solvent,    type: AtLeast, num: 2,"))
    assertEquals(ExitCode.Success, runIn(app)(CompileExec.compile())._1)
    val runner = LuegoRunner(app / runtime)
    def approved(risk: String) = runner.evaluate("acme.credit.approval", s"""{"applicant": {"LGType_": "acme.credit.Applicant",
      "age": 30, "income": 4000, "risk": "$risk", "email": [], "employed": false, "employedSince": "2019-01-01"}}""", "en").toOption.get._1
    // Only the risk differs between the two inputs, and it flips the result.
    assertEquals(Known(true), approved("Low"))
    assertEquals(Known(false), approved("High"))
  }

  @Test def nodeWithChildrenReadsAnInputAndAWrongNameIsReported(): Unit = {
    val app = copyOfExample()
    val credit = app / "src" / "main" / "luego" / "acme" / "credit"
    // The root wealthy reads the input applicant in its body though dependsOn lists only adult.
    os.write(credit / "wealthy.dm.yaml",
      """rootNode: wealthy
        |graph:
        |  - { node: wealthy,   type: Compute, output: Boolean, level: 0, y: 0, dependsOn: [adult], body: "adult and applicant.income >= 5000" }
        |  - { node: adult,     type: Compute, output: Boolean, level: 1, y: 0, dependsOn: [applicant], body: "applicant.adult" }
        |  - { node: applicant, type: Info, output: acme.credit.Applicant, level: 2, y: 0 }
        |""".stripMargin)
    // The hyphenated name is reported as WrongNameForModelElement and the exit code is an error.
    // wealthy is still compiled and evaluated below.
    os.write(credit / "bad-name.fun.yaml", "inputs:\n  - name: amount\n    type: Number\noutput: Boolean\ndefinition: amount > 10\n")
    val (code, out) = runIn(app)(CompileExec.compile())
    assertEquals(ExitCode.Error, code, out)
    assertTrue(out.contains("Failing models: bad-name\n") && out.contains("bad-name - WrongNameForModelElement"), out)
    // An income of 4000 is below 5000, so wealthy is false.
    assertEquals(Known(false), LuegoRunner(app / runtime).evaluate("acme.credit.wealthy", s"""{"applicant": $applicant}""", "en").toOption.get._1)
  }

  @Test def compiledDecisionsEvaluate(): Unit = {
    val app = copyOfExample()
    assertEquals(ExitCode.Success, runIn(app)(CompileExec.compile())._1)
    val runner = LuegoRunner(app / runtime)

    // affordable holds when income * 12 >= amount: 48000 covers 20000 but not 50000.
    assertEquals(Known(true), runner.evaluate("acme.credit.affordable", s"""{"applicant": $applicant, "amount": 20000}""", "en").toOption.get._1)
    assertEquals(Known(false), runner.evaluate("acme.credit.affordable", s"""{"applicant": $applicant, "amount": 50000}""", "en").toOption.get._1)
    assertEquals(Known(true), runner.evaluate("acme.credit.approval", s"""{"applicant": $applicant}""", "en").toOption.get._1)

    // Without age, approval gives a MissingGroup, and enrichedMissingElement turns the missing
    // member into an English question.
    runner.evaluate("acme.credit.approval", s"""{"applicant": ${applicant.replace("\"age\": 30, ", "")}}""", "en") match {
      case Right((MissingGroup(missing), _)) =>
        val age = missing.find(_.member == "age").get
        assertEquals("age of the applicant", runner.enrichedMissingElement(app / runtime, age, "en").text)
      case other => fail(s"expected the missing age, got $other")
    }
  }

  @Test def callOfAFunctionUsingAliasesThenRecompile(): Unit = {
    val app = copyOfExample()
    val credit = app / "src" / "main" / "luego" / "acme" / "credit"
    // offer calls affordable, listed in usedDecisions. The escaped quotes check that texts are
    // escaped in the JSON result.
    os.write(credit / "offer.fun.yaml",
      """inputs:
        |  - { name: applicant, type: acme.credit.Applicant }
        |usedDecisions: [affordable]
        |output: Text
        |definition: |
        |  if affordable(applicant, 20000) then "say \"yes\"" else raise("say \"no\"")
        |""".stripMargin)
    // Each call compiles and loads a new runner, so it sees the runtime of its own compile.
    def offer(): String = {
      assertEquals(ExitCode.Success, runIn(app)(CompileExec.compile())._1)
      val runner = LuegoRunner(app / runtime)
      val (r, t) = runner.evaluate("acme.credit.offer", s"""{"applicant": $applicant}""", "en").toOption.get
      ResultWrite(runner.dataModel).toJSON(r, t)
    }
    // affordable reads its input through its alias `a`; texts are escaped in the result
    assertEquals("""{"type":"Known","output":"say \"yes\""}""", offer())
    // compiled again without clean: the changed function is written again
    os.write.over(credit / "affordable.fun.yaml", os.read(credit / "affordable.fun.yaml").replace("* 12", "* 2"))
    // With * 2, 4000 * 2 = 8000 is below 20000, so raise runs and the result is an exception
    // carrying its message.
    assertEquals("""{"type":"Exception","subtype":"EvalCustomException","message":"say \"no\"","cause":null}""", offer())
  }
}

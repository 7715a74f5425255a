package build_and_run

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** The exploratory run on a copy of examples/loan, its answers typed on standard input. */
class ExploreTest {

  @Test def playAsksUntilTheFinalResult(): Unit = {
    val app = os.temp.dir(prefix = "luego-") / "loan"
    os.copy(os.pwd / "examples" / "loan" / "src", app / "src", createFolders = true)
    // age, income, risk (enum), employed (yes/no), employedSince: an invalid date first, asked again
    val answers = "30\n1000\nMedium\nyes\nlast year\n2019-05-01\n"
    val out = new java.io.ByteArrayOutputStream()
    Console.withIn(new java.io.ByteArrayInputStream(answers.getBytes)) {
      Console.withOut(out) {
        os.dynamicPwd.withValue(app)(explore("acme.credit.approval"))
      }
    }
    val printed = out.toString
    assertTrue(printed.contains("How old is the applicant?"), printed)
    assertTrue(printed.contains("possible values = Low, Medium, High"), printed)
    assertTrue(printed.contains("Invalid date"), printed)
    val result = printed.substring(printed.indexOf("FINAL RESULT"))
    assertTrue(result.contains("\"type\": \"Known\"") && result.contains("\"output\": true"), printed)
  }
}

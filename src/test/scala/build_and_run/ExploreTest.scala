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

  @Test def endOfInputEndsThePlay(): Unit = {
    val app = os.temp.dir(prefix = "luego-") / "loan"
    os.copy(os.pwd / "examples" / "loan" / "src", app / "src", createFolders = true)
    Console.withIn(new java.io.ByteArrayInputStream("30\n".getBytes)) {
      Console.withOut(new java.io.ByteArrayOutputStream()) {
        assertThrows(classOf[java.io.EOFException], () => os.dynamicPwd.withValue(app)(explore("acme.credit.approval")))
      }
    }
  }

  /** Objects in a list in a list, lists of an abstract entity type and of texts, a concrete entity, a BigDecimal member. */
  @Test def playReachesNestedAndAbstractObjects(): Unit = {
    val src = os.temp.dir(prefix = "luego-") / "src" / "main" / "luego"
    os.write(src / "luego.application.yaml", "{appId: t, domain: d, groupId: g, appVersion: 1.0.0, provider: {name: n, email: e}, " +
      "lastUpdate: 2024-01-15, luegoVersion: 0.9.0, localizedInfo: [{label: t, description: t, tags: [], lang: en}]}", createFolders = true)
    os.write(src / "t" / "datatypes.luego",
      "package t\ntype V { k: Integer }\ntype C extends V { b: BigDecimal }\ntype D { 0+ vs(v): V; 0+ tags(tag): Text }\ntype P { h: D; 1+ ds(d): D }", createFolders = true)
    os.write(src / "t" / "m.dm.yaml", """rootNode: r
      |graph:
      |  - { node: r, type: Compute, output: Boolean, level: 0, y: 0, dependsOn: [p], body: "p.h.vs.size() == 0 and p.h.tags.size() == 2 and p.ds.forAll(d => d.vs.forAll(v => v match { case c: C => c.b > 1 }))" }
      |  - { node: p, type: Info, output: t.P, level: 1, y: 0 }""".stripMargin)
    // h (any answer), number of ds, types of h.vs (none), h.tags, types of ds[0].vs (a wrong one first), ds[0].vs[0].b
    val out = new java.io.ByteArrayOutputStream()
    Console.withIn(new java.io.ByteArrayInputStream("x\n1\n\na, b\nt.V\nt.C\n2.5\n".getBytes)) {
      Console.withOut(out)(os.dynamicPwd.withValue(src / os.up / os.up / os.up)(explore("t.m")))
    }
    val printed = out.toString
    assertTrue(printed.contains("t.V is not a concrete subtype") && printed.contains("p.ds[0].vs[0]: what is the b?"), printed)
    assertTrue(printed.substring(printed.indexOf("FINAL RESULT")).contains("\"output\": true"), printed)
  }
}

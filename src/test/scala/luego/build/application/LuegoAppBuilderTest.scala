package luego.build.application

import luego.build.UnknownImport
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import scalaz.{Failure, Success}

/** The data model built from type package sources given by name. */
class LuegoAppBuilderTest {

  @Test def importsOfTypePackagesAreChecked(): Unit = {
    // a child type may come before the type it extends; a wrapper type keeps the ops declared with it
    val common = ("acme.common", "package acme.common\n\nenum Currency { EUR, USD }\ntype Loan extends Deal { rate: Number }\ntype Deal { amount: Integer }\n" +
      "type Code = Text with ops { unary(underlying) }\n")
    def credit(imp: String) = ("acme.credit", s"package acme.credit\nimport $imp.*\nimport luego.stats.*\n\nenum Risk { Low, High }\n")
    // an import of a package being built, or of a library, is valid
    LuegoAppBuilder.buildDataModel(List(common, credit("acme.common")), Nil, None, true) match {
      case Success(dm) =>
        assertTrue(dm.getTypePackage("acme.credit").isDefined)
        val pack = dm.getTypePackage("acme.common").get
        assertEquals(pack.getEntityType("Deal"), pack.getEntityType("Loan").get.parent)
        assertFalse(pack.getWrapperType("Code").get.unaryOps.implicitConversion)
      case Failure(e) => fail(e.toString)
    }
    LuegoAppBuilder.buildDataModel(List(common, credit("acme.nope")), Nil, None, true) match {
      case Failure(e) => assertEquals(List(UnknownImport("acme.nope", "acme.credit")), e.list.toList)
      case Success(_) => fail("an import of an unknown package")
    }
  }
}

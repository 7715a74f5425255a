/*
 * Builds one type package through the three DataModelBuilder passes on one shared DataModel, then
 * checks that a child declared before its parent is linked to it and that a wrapper type keeps
 * Text as its underlying type.
 */
package luego.build

import luego.types.{DataModel, TextType}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class DataModelBuilderTest {

  /** A child declared before the type it extends, and a wrapper type. */
  @Test def childBeforeItsParentAndAWrapperType(): Unit = {
    val tpd = DataModelBuilder.parseTypePackage("t", "package t\ntype C extends P { b: Integer }\ntype P { a: Integer }\ntype Code = Text where c => c != \"\"", None, false).toOption.get
    val dm = new DataModel()
    // The passes run in order on the same model, and a failing pass ends the test with its result
    // as the message.
    for (pass <- Seq(DataModelBuilder.buildPass1, DataModelBuilder.buildPass2, DataModelBuilder.buildPass3)) {
      val built = pass(dm, List(tpd))
      assertTrue(built.isSuccess, built.toString)
    }
    val pack = dm.getTypePackage("t").get
    assertEquals(pack.getEntityType("P"), pack.getEntityType("C").get.parent)
    assertEquals(Some(TextType), pack.getWrapperType("Code").map(_.underlying))
  }
}

/*
 * Writes an InputsErrorInfo through the upickle writer of SomethingGoingWrong and checks that the
 * message survives as the message field.
 */
package luego.runtime.errors

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ParamErrorsTest {

  @Test def inputsErrorInfoKeepsItsMessage(): Unit = {
    val written = upickle.default.writeJs[SomethingGoingWrong](InputsErrorInfo("bad input", Nil, None))
    assertEquals("bad input", written("message").str, written.toString)
  }
}

/*
 * Checks that 456 becomes a three-word, capitalized Spanish ordinal.
 */
package luego.utils

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class UtilsTest {

  @Test def spanishOrdinalsOfHundredsFromFourHundred(): Unit =
    assertEquals("Cuadringentesimo quincuagesimo sexto", IntToStringUtils.toCapitalSpanishOrdinal(456))
}

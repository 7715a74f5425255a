package luego.utils

/**
 * Every conversion assumes a non-negative value. A negative value makes a digit index negative and
 * the array or list lookup throws.
 */
object IntToStringUtils {

  val Unidad: Array[String] = Array("", "primero", "segundo", "tercero", "cuarto", "quinto", "sexto", "séptimo", "octavo", "noveno")
  val Decena: Array[String] = Array("", "décimo", "vigesimo", "trigesimo", "cuadragesimo", "quincuagesimo", "sexagesimo", "septuagesimo", "octogesimo", "nonagesimo")
  val Centena: Array[String] = Array("", "centesimo", "ducentesimo", "tricentesimo", "cuadringentesimo", "quingentesimo", "sexcentesimo", "septingentesimo", "octingentesimo", "noningentesimo")

  /**
   * Rows are hundreds, tens and units, each indexed by one decimal digit. Thousands are written as
   * repeated M instead, so 1994 gives M + CM + XC + IV.
   */
  private val ROMAN_NUMS: List[List[String]] = List(List("", "C", "CC", "CCC", "CD", "D", "DC", "DCC", "DCCC", "CM")
    , List("", "X", "XX", "XXX", "XL", "L", "LX", "LXX", "LXXX", "XC")
    , List("", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX"))
  private val roman_nums: List[List[String]] = List(List("", "c", "cc", "ccc", "cd", "d", "dc", "dcc", "dccc", "cm")
    , List("", "x", "xx", "xxx", "xl", "l", "lx", "lxx", "lxxx", "xc")
    , List("", "i", "ii", "iii", "iv", "v", "vi", "vii", "viii", "ix"))

  /** Returns the ROMAN NUMERALS text representation of the given value. */
  def toRomanNumerals(v: Int): String = "M" * (v / 1000) + ROMAN_NUMS(0)((v % 1000) / 100) + ROMAN_NUMS(1)((v % 100) / 10) + ROMAN_NUMS(2)(v % 10)

  /** Returns the lowercase roman numerals text representation of the given value. */
  def toSmallRomanNumerals(v: Int): String = "m" * (v / 1000) + roman_nums(0)((v % 1000) / 100) + roman_nums(1)((v % 100) / 10) + roman_nums(2)(v % 10)

  /** Returns Spanish ordinal number text representation of the given value. */
  def toSpanishOrdinal(value: Int): String = {
    val u: Int = value % 10
    val d: Int = (value / 10) % 10
    // Only 0 to 999 work, because c indexes the ten-entry Centena table. For example, 123 gives
    // c=1, d=2, u=3.
    val c: Int = value / 100
    if (value >= 100) Seq(Centena(c), Decena(d), Unidad(u)).filter(_.nonEmpty).mkString(" ") else if (value >= 10) Seq(Decena(d), Unidad(u)).filter(_.nonEmpty).mkString(" ") else Unidad(value)
  }

  /** Returns Spanish ordinal number CAPITAL text representation of the given value. */
  def toCAPITALSpanishOrdinal(value: Int): String = toSpanishOrdinal(value).toUpperCase

  /** Returns Spanish ordinal number text representation of the given value, with its first letter capitalized. */
  def toCapitalSpanishOrdinal(value: Int): String = {
    // Value 0 maps to an empty string, so substring(0, 1) throws.
    val input = toSpanishOrdinal(value)
    input.substring(0, 1).toUpperCase + input.substring(1)
  }

  /** Returns a text representation in the sequence A .. Z, AA, AB, AC... etc
   *  of the given value starting by A for 1.
   */
  def toCapitalLetters(value: Int) = toLetters(value, 'A')

  /** Returns a text representation in the sequence a .. z, aa, ab, ac... etc
   *  of the given value starting by a for 1.
   */
  def toSmallLetters(value: Int) = toLetters(value, 'a')

  /**
   * This is bijective base 26 with no zero digit, so 1 subtracts before each step. 27 gives A,
   * then 26/26-1=0 gives A again, so AA. Values below 1 return "".
   */
  private def toLetters(value: Int, startChar: Char): String = {
    var result: String = ""
    var aValue = value - 1
    while (aValue >= 0) {
      result = (startChar + aValue % 26).asInstanceOf[Char].toString + result
      aValue /= 26
      aValue -= 1
    }
    result
  }
}

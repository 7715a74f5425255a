/*
 * Builds the "luego.text" package of native text functions, created once as the value of textPack.
 * Each entry gives registerFunction on the shared LuegoPackage a name, a declared FunctionType
 * signature, a Scala lambda and a help string. The lambda's parameters must follow the order of
 * the signature's argument list, because the typed lambdas are cast to the untyped Fun1/Fun2/Fun3
 * shapes. Two number formatters are set up once and captured by the number-formatting closures, so
 * every call shares them.
 */
package luego.funlibs

import java.math.RoundingMode
import java.time.format.DateTimeFormatter
import java.time.{LocalDate, LocalDateTime}

import luego.types._
import luego.types.LGFunctionDef.{Fun1, Fun2, Fun3}
import luego.utils.TextUtils

object LGTextPackage {
  /**
   * The block's last expression, fc, becomes the package value after all registrations have run in
   * source order.
   */
  val textPack: LuegoPackage = {
    val fc = new LuegoPackage("luego.text", Nil)

    // Native functions receive untyped arguments, so the typed lambdas are cast to the untyped function types
    fc.registerFunction(LGFunctionDef1(fc, "print", FunctionType(List(TextType), UnitType), ((s: String) => {
      // Uses print, so no newline is added; println below is the variant that ends the line.
      print(s)
    }).asInstanceOf[Fun1]), s"Prints out the string s to the default output")

    fc.registerFunction(LGFunctionDef1(fc, "println", FunctionType(List(TextType), UnitType), ((s: String) => {
      println(s)
    }).asInstanceOf[Fun1]), s"Prints out the string s to the default output, followed by a newline character")

    fc.registerFunction(LGFunctionDef1(fc, "isEmpty", FunctionType(List(TextType), BooleanType), ((s: String) => {
      s.isEmpty
    }).asInstanceOf[Fun1]), "Tests whether the string s is empty")

    fc.registerFunction(LGFunctionDef1(fc, "onlyDigits", FunctionType(List(TextType), BooleanType), ((s: String) => {
      // forall is true on an empty string, so onlyDigits("") returns true even though toInt("")
      // would throw.
      s.forall(_.isDigit)
    }).asInstanceOf[Fun1]), "Tests whether the string s only contains digits")

    fc.registerFunction(LGFunctionDef1(fc, "length", FunctionType(List(TextType), IntType), ((s: String) => {
      s.length
    }).asInstanceOf[Fun1]), "Returns the length of the string s")

    fc.registerFunction(LGFunctionDef1(fc, "toInt", FunctionType(List(TextType), IntType), ((s: String) => {
      // toInt throws NumberFormatException for text like "12a" or for values beyond the Int range
      // such as "2147483648"; toIntOption returns None in those cases.
      s.toInt
    }).asInstanceOf[Fun1]), "Converts string s to an Int")

    fc.registerFunction(LGFunctionDef1(fc, "toIntOption", FunctionType(List(TextType), OptionType(IntType)), ((s: String) => {
      s.toIntOption
    }).asInstanceOf[Fun1]), "Tries to parse string s as an Int")

    fc.registerFunction(LGFunctionDef1(fc, "toDouble", FunctionType(List(TextType), DoubleType), ((s: String) => {
      s.toDouble
    }).asInstanceOf[Fun1]), "Converts string s to an Double")

    fc.registerFunction(LGFunctionDef1(fc, "toDoubleOption", FunctionType(List(TextType), OptionType(DoubleType)), ((s: String) => {
      s.toDoubleOption
    }).asInstanceOf[Fun1]), "Tries to parse string s as a Double")

    fc.registerFunction(LGFunctionDef1(fc, "upper", FunctionType(List(TextType), TextType), ((s: String) => {
      s.toUpperCase
    }).asInstanceOf[Fun1]), "Returns a new String with all of the characters converted to upper case using the rules of the default locale")

    fc.registerFunction(LGFunctionDef1(fc, "upperFirstLetter", FunctionType(List(TextType), TextType), ((s: String) => {
      TextUtils.capitalizeFirstLetter(s)
    }).asInstanceOf[Fun1]), "Returns a new String with the first character converted to upper case using the rules of the default locale")

    fc.registerFunction(LGFunctionDef1(fc, "lower", FunctionType(List(TextType), TextType), ((s: String) => {
      s.toLowerCase
    }).asInstanceOf[Fun1]), "Returns a new String with all of the characters converted to lower case using the rules of the default locale")

    fc.registerFunction(LGFunctionDef1(fc, "reverse", FunctionType(List(TextType), TextType), ((s: String) => {
      s.reverse
    }).asInstanceOf[Fun1]), "Returns a new String with characters in reverse order")

    fc.registerFunction(LGFunctionDef2(fc, "repeat", FunctionType(List(TextType, IntType), TextType), ((s: String, n: Int) => {
      // StringOps * returns the empty string when n is zero or negative; "ab" with 3 gives
      // "ababab".
      s * n
    }).asInstanceOf[Fun2]), "Returns the current string concatenated n times.")

    fc.registerFunction(LGFunctionDef1(fc, "trim", FunctionType(List(TextType), TextType), ((s: String) => {
      // String.trim strips leading and trailing characters up to U+0020, which covers spaces, tabs
      // and newlines.
      s.trim
    }).asInstanceOf[Fun1]), "Returns a copy of the string, with leading and trailing whitespace omitted")

    fc.registerFunction(LGFunctionDef2(fc, "compareTo", FunctionType(List(TextType, TextType), IntType), ((s1: String, s2: String) => {
      // Only the sign of the result is meaningful: negative when s1 sorts before s2, zero when
      // they are equal, positive otherwise.
      s1.compare(s2)
    }).asInstanceOf[Fun2]), "Compares the two strings s1 and s2 lexicographically")

    fc.registerFunction(LGFunctionDef2(fc, "compareToIgnoreCase", FunctionType(List(TextType, TextType), IntType), ((s1: String, s2: String) => {
      s1.compareToIgnoreCase(s2)
    }).asInstanceOf[Fun2]), "Compares the two strings s1 and s2 lexicographically, ignoring case differences")

    fc.registerFunction(LGFunctionDef2(fc, "startsWith", FunctionType(List(TextType, TextType), BooleanType), ((str: String, prefix: String) => {
      // An empty prefix always matches, so startsWith(s, "") is true.
      str.startsWith(prefix)
    }).asInstanceOf[Fun2]), "Tests if this string starts with the specified prefix")

    fc.registerFunction(LGFunctionDef2(fc, "endsWith", FunctionType(List(TextType, TextType), BooleanType), ((str: String, suffix: String) => {
      str.endsWith(suffix)
    }).asInstanceOf[Fun2]), "Tests if this string ends with the specified suffix")

    fc.registerFunction(LGFunctionDef2(fc, "containsSubstring", FunctionType(List(TextType, TextType), BooleanType), ((str: String, substring: String) => {
      // An empty substring is contained in every string, including the empty one.
      str.contains(substring)
    }).asInstanceOf[Fun2]), "Returns true if and only if the string s1 contains the string s2")

    fc.registerFunction(LGFunctionDef3(fc, "substring", FunctionType(List(TextType, IntType, IntType), TextType), ((s: String, i1: Int, i2: Int) => {
      // i2 is exclusive: ("hello", 1, 3) gives "el". Negative indexes, i2 beyond the length or i1
      // > i2 throw; substringOpt turns these cases into None.
      s.substring(i1, i2)
    }).asInstanceOf[Fun3]), "Returns substring of s between the specified indexes")

    fc.registerFunction(LGFunctionDef2(fc, "charAt", FunctionType(List(TextType, IntType), CharType), ((s: String, i1: Int) => {
      // An index outside 0 until length throws StringIndexOutOfBoundsException; charAtOpt is the
      // non-throwing variant.
      s.charAt(i1)
    }).asInstanceOf[Fun2]), "Returns the character at the specified index in a string")

    fc.registerFunction(LGFunctionDef1(fc, "lastChar", FunctionType(List(TextType), CharType), ((s: String) => {
      // On an empty string this reads index -1 and throws.
      s.charAt(s.length - 1)
    }).asInstanceOf[Fun1]), "Returns the last character of a string")

    fc.registerFunction(LGFunctionDef1(fc, "lastCharOpt", FunctionType(List(TextType), OptionType(CharType)), ((s: String) => {
      // Try catches the out-of-range exception, so "" gives None and "abc" gives Some('c').
      scala.util.Try {
        s.charAt(s.length - 1)
      }.toOption
    }).asInstanceOf[Fun1]), "Returns the last character of a string wrapped in an option")

    fc.registerFunction(LGFunctionDef2(fc, "charAtOpt", FunctionType(List(TextType, IntType), OptionType(CharType)), ((s: String, i1: Int) => {
      scala.util.Try {
        s.charAt(i1)
      }.toOption
    }).asInstanceOf[Fun2]), "Returns the character at the specified index in a string, wrapped in an option")

    fc.registerFunction(LGFunctionDef3(fc, "substringOpt", FunctionType(List(TextType, IntType, IntType), OptionType(TextType)), ((s: String, i1: Int, i2: Int) => {
      scala.util.Try {
        s.substring(i1, i2)
      }.toOption
    }).asInstanceOf[Fun3]), "Returns substring of s between the specified indexes, wrapped in an option")

    fc.registerFunction(LGFunctionDef2(fc, "matches", FunctionType(List(TextType, TextType), BooleanType), ((s: String, regex: String) => {
      // The regex must match the whole string, not part of it: "abc" against "b" is false, while
      // "abc" against ".b." is true.
      s.matches(regex)
    }).asInstanceOf[Fun2]), "Tells whether or not this string matches the given regular expression")

    fc.registerFunction(LGFunctionDef1(fc, "isUpper", FunctionType(List(TextType), BooleanType), ((s: String) => {
      // Every character must be an uppercase letter, so "AB1" and "A B" are false because digits
      // and spaces fail; an empty string is true. isLower follows the same rule.
      s.forall(c => c.isUpper)
    }).asInstanceOf[Fun1]), "Tells whether this string contains only uppercase letters")

    fc.registerFunction(LGFunctionDef1(fc, "isLower", FunctionType(List(TextType), BooleanType), ((s: String) => {
      s.forall(c => c.isLower)
    }).asInstanceOf[Fun1]), "Tells whether this string contains only lowercase letters")

    fc.registerFunction(LGFunctionDef1(fc, "isValidEmail", FunctionType(List(TextType), BooleanType), ((s: String) => {
      TextUtils.checkEmail(s)
    }).asInstanceOf[Fun1]), "Tells whether this string is a valid email address")

    fc.registerFunction(LGFunctionDef3(fc, "replace", FunctionType(List(TextType, TextType, TextType), TextType
    ), ((s: String, find: String, rep: String) => {
      // Both arguments are literal: "a.b" with find "." and rep "-" gives "a-b".
      s.replace(find, rep)
    }).asInstanceOf[Fun3]), "Replaces each substring of s that matches the literal target sequence f with the specified literal replacement sequence r")

    fc.registerFunction(LGFunctionDef3(fc, "replaceAll", FunctionType(List(TextType, TextType, TextType), TextType
    ), ((s: String, find: String, rep: String) => {
      // Here find is a regular expression and rep may use group references: "ab-cd" with
      // "(\\w+)-(\\w+)" and "$2/$1" gives "cd/ab". A stray $ or backslash in rep is interpreted,
      // not copied.
      s.replaceAll(find, rep)
    }).asInstanceOf[Fun3]), "Replaces each substring of this string that matches the given regex with the literal replacement.")

    fc.registerFunction(LGFunctionDef2(fc, "indexOf", FunctionType(List(TextType, TextType), IntType), ((str: String, substring: String) => {
      // Returns -1 when the substring is absent and 0 for an empty substring.
      str.indexOf(substring)
    }).asInstanceOf[Fun2]), "Returns the index within this string s of the first occurrence of the specified substring")

    fc.registerFunction(LGFunctionDef2(fc, "lastIndexOf", FunctionType(List(TextType, TextType), IntType), ((str: String, substring: String) => {
      // For an empty substring this returns the string's length.
      str.lastIndexOf(substring)
    }).asInstanceOf[Fun2]), "Returns the index within this string of the last occurrence of the specified substring")

    fc.registerFunction(LGFunctionDef2(fc, "mkString", FunctionType(List(SeqType(TextType), TextType), TextType), ((li: List[String], separator: String) => {
      // The sequence argument is cast to List[String], so the runtime value must be a List. An
      // empty list yields "".
      li.mkString(separator)
    }).asInstanceOf[Fun2]), "Returns a string obtained by concatenating the list of input strings with a separator")

    fc.registerFunction(LGFunctionDef2(fc, "repeat", FunctionType(List(TextType, IntType), TextType), ((s: String, n: Int) => {
      s * n
    }).asInstanceOf[Fun2]), "Return the string s concatenated n times")

    fc.registerFunction(LGFunctionDef1(fc, "str", FunctionType(List(AnyType), TextType), ((a: Any) => {
      // The result comes from the argument's own toString, so the text depends on its runtime
      // class.
      a.toString
    })), "Converts to string")

    fc.registerFunction(LGFunctionDef2(fc, "split", FunctionType(List(TextType, TextType), SeqType(TextType)), ((s: String, delim: String) => {
      // Pattern.quote makes the delimiter literal, so "." splits on dots. Java's split drops
      // trailing empty pieces but keeps leading ones: "a,b,," gives List("a", "b") and ",a" gives
      // List("", "a").
      s.split(java.util.regex.Pattern.quote(delim)).toList
    }).asInstanceOf[Fun2]), "Split a text using a separator")

    fc.registerFunction(LGFunctionDef1(fc, "extractWords", FunctionType(List(TextType), SeqType(TextType)), ((s: String) => {
      // Each run of characters that are neither letters nor a plain space becomes one space, then
      // empty pieces are dropped. "Hi, you2!" becomes "Hi  you " and then List("Hi", "you"). Tabs
      // and newlines are also treated as separators.
      s.replaceAll("[^\\p{L} ]+", " ").split(" ").toList.filterNot(_.isEmpty)
    }).asInstanceOf[Fun1]), "Split a text into a sequence of words")

    fc.registerFunction(LGFunctionDef1(fc, "TimeFromDTAsText", FunctionType(List(LocalDateTimeType), TextType), ((date: LocalDateTime) => {
      val h = date.getHour
      val m = date.getMinute
      // Hour and minute are plain Ints with no padding, so 9:05 renders as "9:5". The hour uses
      // the 24-hour value.
      s"$h:$m"
    }).asInstanceOf[Fun1]),
      "\"Genera un texto correspondiente a la hora extraida del parametro de entrada dateTime")

    fc.registerFunction(LGFunctionDef1(fc, "DateAsTextFr", FunctionType(List(LocalDateType), TextType), ((date: LocalDate) => {
      val day = date.getDayOfMonth
      // MMMM gives the full month name in French. The day is not zero-padded, and the three parts
      // are joined by single spaces.
      val month = date.format(DateTimeFormatter.ofPattern("MMMM", new java.util.Locale("fr", "FR")))
      val year = date.getYear
      s"$day $month $year"
    }).asInstanceOf[Fun1]),
      "\"Genera un texto correspondiente a 'fecha' en la locale")

    fc.registerFunction(LGFunctionDef1(fc, "DateFromDTAsTextFr", FunctionType(List(LocalDateTimeType), TextType), ((date: LocalDateTime) => {
      val day = date.getDayOfMonth
      // Same layout as DateAsTextFr; the time part of the LocalDateTime is ignored.
      val month = date.format(DateTimeFormatter.ofPattern("MMMM", new java.util.Locale("fr", "FR")))
      val year = date.getYear
      s"$day $month $year"
    }).asInstanceOf[Fun1]),
      "\"Genera un texto correspondiente a 'fecha' en la locale")

    fc.registerFunction(LGFunctionDef1(fc, "DateAsTextEn", FunctionType(List(LocalDateType), TextType), ((date: LocalDate) => {
      // The dd pattern zero-pads the day, so the fifth of March starts "March 05, " followed by
      // the four-digit year.
      date.format(DateTimeFormatter.ofPattern("MMMM dd, yyyy", new java.util.Locale("en", "EN")))
    }).asInstanceOf[Fun1]), "\"Genera un texto correspondiente a 'fecha' en la locale")

    fc.registerFunction(LGFunctionDef1(fc, "DateFromDTAsTextEn", FunctionType(List(LocalDateTimeType), TextType), ((date: LocalDateTime) => {
      // Same pattern as DateAsTextEn, applied to a LocalDateTime whose time fields are ignored.
      date.format(DateTimeFormatter.ofPattern("MMMM dd, yyyy", new java.util.Locale("en", "EN")))
    }).asInstanceOf[Fun1]), "\"Genera un texto correspondiente a 'fecha' en la locale")

    // This single instance is captured by the FormatFloatNumber closure and reused on every call.
    val frNumberFormat = java.text.NumberFormat.getInstance(java.util.Locale.FRANCE) // decimal separator is ","
    frNumberFormat.setMaximumFractionDigits(2)
    frNumberFormat.setMinimumFractionDigits(2)
    // Setting both fraction limits to 2 forces exactly two decimals, so 3 becomes "3,00".
    // HALF_EVEN rounds exact ties to the even digit: 2.125 becomes "2,12" and 2.135 becomes
    // "2,14". Grouping separators of the locale appear in large values.
    frNumberFormat.setRoundingMode(RoundingMode.HALF_EVEN)

    val usNumberFormat = java.text.NumberFormat.getInstance(java.util.Locale.US) // decimal separator is "."
    usNumberFormat.setMaximumFractionDigits(2)
    usNumberFormat.setMinimumFractionDigits(2)
    // Same rounding as the French formatter with US separators: 1234.5 becomes "1,234.50".
    usNumberFormat.setRoundingMode(RoundingMode.HALF_EVEN)

    fc.registerFunction(LGFunctionDef2(fc, "FormatNumber", FunctionType(List(DoubleType, TextType), TextType), ((d: Double, f: String) => {
      // f is the format pattern and d its single argument, as in String.format with the default
      // locale. For example ("%.2f", 3.14159) gives "3.14", and a pattern that does not fit a
      // double throws.
      f format d
    }).asInstanceOf[Fun2]), "Formatea un importe numerico")

    fc.registerFunction(LGFunctionDef1(fc, "FormatFloatNumber", FunctionType(List(DoubleType), TextType), ((d: Double) => {
      frNumberFormat.format(d)
    }).asInstanceOf[Fun1]), "Format a floating number to text using continental Europe format")

    fc.registerFunction(LGFunctionDef1(fc, "FormatFloatNumber_US", FunctionType(List(DoubleType), TextType), ((d: Double) => {
      usNumberFormat.format(d)
    }).asInstanceOf[Fun1]), "Format a floating number to text using US format")

    // Returned as the value of textPack after all functions above are registered.
    fc
  }
}

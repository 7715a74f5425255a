package luego.utils

object TextUtils {

  /** "monthlyIncome" gives "monthly income". */
  def camelCaseToWordsLower(s: String): String =
    s.replaceAll("([a-z0-9])([A-Z])", "$1 $2").toLowerCase

  def capitalizeFirstLetter(s: String): String =
    if (s.isEmpty) s else s.substring(0, 1).toUpperCase + s.substring(1)

  private val emailPattern = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$".r

  def checkEmail(s: String): Boolean = emailPattern.matches(s)

  def startsWithVowel(s: String): Boolean =
    s.headOption.exists(c => "aeiouAEIOU".contains(c))

  /** A model element's name becomes a folder name and is referenced from code:
   * a letter or underscore, then letters, digits or underscores. */
  def validProvinglyElementName(s: String): Boolean =
    s.matches("[A-Za-z_][A-Za-z0-9_]*")
}

package luego.parsers

import scala.collection.mutable.ListBuffer

private[parsers] enum TokKind {
  case Ident, Quoted, SysVar, Num, Str, Chr, Enum, Sym, EOF
}

/**
 * One token. text is the lexeme for names, numbers and symbols, the decoded value for strings and
 * characters, the name without backticks for quoted names, and the text after '#' for enum
 * literals. start/end are offsets in the source (for source slices), line/col are 1-based.
 * newlineBefore tells the same-line rule of '(' and '['; depth is the number of '{' open before
 * the token (a '}' still counts the brace it closes), which error recovery uses.
 */
private[parsers] final case class Token(kind: TokKind, text: String, start: Int, end: Int,
                                        line: Int, col: Int, newlineBefore: Boolean, depth: Int)

private[parsers] object Lexer {

  private val symbols = List("???", "??", "?.", "=>", "->", "==", "!=", "<=", ">=", "&&", "||", "..",
    "(", ")", "[", "]", "{", "}", ",", ";", ":", ".", "<", ">", "+", "-", "*", "/", "%", "=", "!", "|", "@")

  private def isIdStart(c: Char) = c.isLetter || c == '_'
  private def isIdPart(c: Char) = c.isLetterOrDigit || c == '_'

  /**
   * Splits src into tokens ending with an EOF token. A lexical mistake is reported through
   * error(message, line, column) and skipped, so that the parser still sees the rest.
   */
  def tokenize(src: String, error: (String, Int, Int) => Unit): Vector[Token] = {
    val toks = ListBuffer[Token]()
    var i = 0
    var line = 1
    var lineStart = 0
    var newline = false
    var depth = 0
    def at(k: Int): Char = if (k < src.length) src.charAt(k) else '\u0000'
    // moves i to j, counting the line breaks passed over
    def moveTo(j: Int): Unit = {
      while (i < j) {
        if (src.charAt(i) == '\n') { line += 1; lineStart = i + 1; newline = true }
        i += 1
      }
    }
    while (i < src.length) {
      val c = src.charAt(i)
      if (c.isWhitespace) moveTo(i + 1)
      else if (c == '/' && at(i + 1) == '/') { while (i < src.length && src.charAt(i) != '\n') i += 1 }
      else if (c == '/' && at(i + 1) == '*') {
        val close = src.indexOf("*/", i + 2)
        if (close < 0) { error("unterminated comment", line, i - lineStart + 1); moveTo(src.length) }
        else moveTo(close + 2)
      } else {
        val start = i
        val sLine = line
        val sCol = i - lineStart + 1
        val tokDepth = depth
        def add(kind: TokKind, text: String): Unit = {
          toks += Token(kind, text, start, i, sLine, sCol, newline, tokDepth)
          newline = false
        }
        // A quoted string starting at i (i is on the opening quote); returns its value. A faulty
        // one is reported and still gives a token, so that the parser does not add follow-up errors.
        def string(): String = {
          if (src.startsWith("\"\"\"", i)) {
            val close = src.indexOf("\"\"\"", i + 3)
            if (close < 0) { error("unterminated string", sLine, sCol); val v = src.substring(i + 3); moveTo(src.length); v }
            else { val v = src.substring(i + 3, close); moveTo(close + 3); v }
          } else quoted('"')
        }
        // a '"' or '\'' delimited text with escapes, on one line
        def quoted(q: Char): String = {
          val sb = new StringBuilder
          var j = i + 1
          var ok = false
          while (!ok && j < src.length && src.charAt(j) != '\n') {
            val ch = src.charAt(j)
            if (ch == q) ok = true
            else if (ch == '\\') {
              at(j + 1) match {
                case 'n' => sb += '\n'
                case 't' => sb += '\t'
                case 'r' => sb += '\r'
                case '"' => sb += '"'
                case '\'' => sb += '\''
                case '\\' => sb += '\\'
                case 'u' if (j + 6 <= src.length) && src.substring(j + 2, j + 6).forall(h => Character.digit(h, 16) >= 0) =>
                  sb += Integer.parseInt(src.substring(j + 2, j + 6), 16).toChar
                  j += 4
                case _ =>
                  error("invalid escape sequence", line, j - lineStart + 1)
              }
              j += 1
            } else sb += ch
            j += 1
          }
          if (!ok) error(if (q == '"') "unterminated string" else "unterminated character literal", sLine, sCol)
          moveTo(j)
          sb.toString
        }

        if (isIdStart(c)) {
          while (isIdPart(at(i))) i += 1
          add(TokKind.Ident, src.substring(start, i))
        } else if (c == '$' && isIdStart(at(i + 1))) {
          i += 1
          while (isIdPart(at(i))) i += 1
          add(TokKind.SysVar, src.substring(start, i))
        } else if (c == '`') {
          val close = src.indexOf('`', i + 1)
          val nl = src.indexOf('\n', i + 1)
          if (close < 0 || (nl >= 0 && nl < close) || close == i + 1) {
            error("unterminated or empty quoted name", sLine, sCol)
            i += 1
          } else {
            i = close + 1
            add(TokKind.Quoted, src.substring(start + 1, close))
          }
        } else if (c.isDigit) {
          while (at(i).isDigit) i += 1
          if (at(i) == 'L' && !isIdPart(at(i + 1))) i += 1
          else {
            if (at(i) == '.' && at(i + 1).isDigit) { i += 1; while (at(i).isDigit) i += 1 }
            if ((at(i) == 'e' || at(i) == 'E') &&
              (at(i + 1).isDigit || ((at(i + 1) == '+' || at(i + 1) == '-') && at(i + 2).isDigit))) {
              i += 2
              while (at(i).isDigit) i += 1
            }
          }
          add(TokKind.Num, src.substring(start, i))
        } else if (c == '"') {
          add(TokKind.Str, string())
        } else if (c == '\'') {
          val v = quoted('\'')
          if (v.length != 1) error("a character literal holds exactly one character", sLine, sCol)
          add(TokKind.Chr, v.take(1).padTo(1, ' '))
        } else if (c == '#') {
          if (at(i + 1) == '"') { i += 1; add(TokKind.Enum, string()) }
          else if (isIdStart(at(i + 1))) {
            i += 1
            while (isIdPart(at(i)) || (at(i) == '.' && isIdStart(at(i + 1)))) i += 1
            add(TokKind.Enum, src.substring(start + 1, i))
          } else { error("expected an enum value after '#'", sLine, sCol); i += 1 }
        } else {
          symbols.find(s => src.startsWith(s, i)) match {
            case Some(s) =>
              i += s.length
              if (s == "{") depth += 1
              else if (s == "}") depth = math.max(0, depth - 1)
              add(TokKind.Sym, s)
            case None =>
              error(s"unexpected character '$c'", sLine, sCol)
              i += 1
          }
        }
      }
    }
    toks += Token(TokKind.EOF, "", src.length, src.length, line, src.length - lineStart + 1, newline, 0)
    toks.toVector
  }
}

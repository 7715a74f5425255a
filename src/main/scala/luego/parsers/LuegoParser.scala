package luego.parsers

import luego.build.parsing.LuegoAst.*
import luego.build.parsing.{ParseError, ParseResult, ParseSuccess, Position}
import luego.enums.Operators.*
import luego.types.{CollectionTypeRef, DictionaryTypeRef, FunctionTypeRef, OpsControl, OpsWithUnderlying, OpsWithin, PrefixedName, QualifiedIdentifier, SimpleTypeRef, TupleTypeRef, TypeName, UnaryOps}
import luego.types.Members.{Has, Multiplicity, One, RelationshipEnumType}

import scala.collection.mutable.ListBuffer

/**
 * Parser of the Luego language: a hand-written lexer and a recursive-descent parser with one
 * method per precedence level (no parser library).
 *
 * Entry points (positions are 1-based and relative to the text passed in; `fileLocation` is copied
 * into every position; with `withPositions = false` nodes carry no position, except `Assert`, whose
 * position is mandatory). A failure is `ParseError(first, rest)` with every error found: after an
 * error the parser skips to the next statement (`;`, a statement keyword or `}` at the same brace
 * depth) or, in a type file, to the next `type`/`enum`/`ordered`/`import` at brace depth 0, and
 * stops after 20 errors.
 *  - `parseSource`: a body (`*.fun.yaml` definition, `*.dm.yaml` Compute body): statements, then
 *    one final expression. Without statements the result is that expression, otherwise
 *    `BlockExp(statements, exp)`.
 *  - `parseTypeName`: a type name, as `TypeAnnotation(tn)`.
 *  - `parseTypeDeclarations`: a `datatypes.luego` file, as `TypePackageDefinition`.
 *
 * ==Lexical rules==
 * Comments `// …` and `/* … */`. Names are letters, digits and `_`; `` `any text` `` is a quoted
 * name (a decision node, may hold spaces) and `$name` a system variable (both give `VariableRef`).
 * Numbers `42`, `42L` (Long), `3.14`, `1e-3`; strings `"a\n"` and raw `"""[A-Z]+"""`; characters
 * `'c'`; enum values `#Approved`, `#"In progress"`, `#RiskLevel.High` (the dots belong to the value:
 * write `(#High).str` for a member). Hard keywords (not usable as names):
 * `package import type enum extends val let var need assert while do for yield match case if then
 * else true false None Some new and or not is in where collect`. Other words (`log`, `max`, `key`,
 * `all`, `at`, `to`, …) are keywords only where the grammar expects them. Newlines separate
 * nothing, except that a `(` or `[` at the start of a line never continues the previous expression
 * as a call or a lookup; `;` between statements is optional.
 *
 * ==Bodies==
 * {{{
 * val total = applicant.loans.map(l => l.amount).sum      // ValDecl (also `let`)
 * let ratio(x: Number, y: Number): Number = x / y         // local function: ValDecl(LambdaExp)
 * var n: Integer = 0                                      // VarDecl; `n = n + 1` is an Assignment
 * applicant.income = 0                                    // InputParamModifier on a navigation
 * assert n >= 0;  need applicant.income, applicant.age;  log "text";  do nothing;  import luego.text.*
 * while n < 10 max 100 times { n = n + 1 }                // also `exactly N times`, `do { … } while c`
 * for l in applicant.loans where l.open do { log l }      // ForStatement
 * match risk { case #High => log "h"  case _ => do nothing }   // PatternMatchDo
 * if total > 0 and applicant is employed then ratio(total, `monthly income` ?? 1.0) in [0, 0.4]
 * else applicant.status == #Approved                      // the final expression
 * }}}
 * `log x` is the statement; `log(x)` is a call of a function named log.
 *
 * ==Expressions==, lowest precedence first:
 *  - `x => e`, `(x: Number, y) => e` (LambdaExp); `if c then a else b` (ConditionalExp);
 *    `if c then a` and `a when c` (ConditionedVal); `for x in xs, y: T <- ys where p yield e`
 *    (ForComprehension; without `yield`: Bindings);
 *  - `k -> v` (PairExp); `e match { case 1 => a case x: Person where x.age > 3 => b
 *    case Some(y: Loan) => c case (1, _) => d }` (PatternMatchExp, TupleCase);
 *  - `a ?? b` (right associative); `or`/`||`; `and`/`&&`; `not`/`!`;
 *  - one comparison (non associative): `== != < <= > >=`, `is less than [or equal to]`,
 *    `is greater than [or equal to]`, `x is [not] a pkg.Type` (IsAOp), `x is [not] one of (a, b)`,
 *    `x is present|absent|not present` (PresenceCheck), `x is [not] employed` (boolean member in
 *    postfix: Navigation with postfixAttribute), `e in [1, 5)` / `e out (0, 1]` (IntervalExp,
 *    `[ ]` inclusive, `( )` exclusive), `xs contains v`, `d contains key k`, `xs contains one of (a, b)`;
 *  - `+ -`; `* / %`; prefix `- +`;
 *  - postfix: `.member` (a chain `a.b.c` stays one QualifiedIdentifierWithPos; after another
 *    expression members make a Navigation), `a?.b` (safe navigation, member text `?b`),
 *    `xs.map(f)` and the other HOFs `flatMap filter filterNot count exists forAll sortWith
 *    reduceLeft reduceLeftOption takeWhile dropWhile find distinctBy groupBy partition` (BinExp),
 *    `xs.fold(z)(f)`, `foldLeft`, `foldRight` (FoldExp; onOption when f is a one-parameter lambda),
 *    `xs.scanLeft(z)(f)`, `xs.sum()` = `xs.sum` for the postfix members (`size isEmpty nonEmpty head
 *    last headOption lastOption sum product mean meanOption reverse flatten toList toSet toDict
 *    zipWithIndex keys values str length`), `f(a, b)` / `pkg.f(a)` (QualifiedIdWithArgs),
 *    `(x => x + 1)(2)` (LambdaApplication), `d[k]` (DictLookup);
 *  - primaries: literals, `???`, `None`, `Some(e)`, `(e)`, tuples `(a, b)`, lists `[a, b]` or
 *    `List(a, b)`, `Set(a)`, `Dict(k -> v)`, integer ranges `[1 to 10 by 2]` and `[0 until n]`
 *    with literal bounds (RangeCons, always inclusive: `until` is turned into the bound before it),
 *    `new pkg.Loan(amount = 1, rate = 0.1) as l` (ObjectCons), `{ val x = 1; x + y }` (BlockExp),
 *    `collect { yield a when c yield b when d }`, and the generated goal forms
 *    {{{
 *    all the following are true { | `a` | `b` }
 *    at least 2 of the following are true { | `a` | `b` | `c` }     (also `at most`)
 *    none of the following are true { | x > 1 | y }                 (`is` may replace `are`, false may replace true)
 *    }}}
 *
 * ==Type names==
 * `Text`, `pkg.Loan`, `List[T]` (any name with one parameter: NEList, Set, NESet, Option),
 * `Dict[K, V]`, `(A, B)` (tuple), `(A, B) => C` and `A => B` (functions).
 *
 * ==Type package files (datatypes.luego)==
 * {{{
 * package acme.credit
 * import acme.common.*
 * ordered enum RiskLevel { Low, Medium, High }
 * enum Status { "In progress", Approved, Rejected }
 * type Code = Text(minLength = 2, maxLength = 8, regex = """[A-Z0-9]+""")
 * type Rate = Number in [0, 1] step 0.001                   // also (…) exclusive, * for no bound
 * type Age  = Integer in [0, 150)
 * type Email = Text where e => isValidEmail(e)             // wrapper type; optional
 *                                                          // `with ops { underlying(eq) within(assign, eq) unary(constructor) }`
 * type Party {
 *   required name: Text                                    // qualifiers: required, abstract
 *   abstract score: Number
 * }
 * type Person extends Party {
 *   0..1 birthDate: Date                                   // multiplicities 0..1, 1 (default), 0+, 1+
 *   has 0+ loans (loan): Loan                              // plural ones name the singular; has (default) / uses
 *   uses 0..1 employer: Company
 *   isAdult: Boolean = this.age >= 18                      // derived member, source text kept
 * } where p => p.name != ""                                // type predicate, source text kept
 * }}}
 * Members may be separated by `,` or `;`.
 */
object LuegoParser {

  def parseSource(source: String, fileLocation: Option[String], withPositions: Boolean): ParseResult[Exp] =
    new Parser(source, fileLocation, withPositions).run(_.sourceFile())

  def parseTypeName(typeString: String, fileLocation: Option[String], withPositions: Boolean): ParseResult[TypeAnnotation] =
    new Parser(typeString, fileLocation, withPositions).run(_.typeNameFile())

  def parseTypeDeclarations(source: String, fileLocation: Option[String], withPositions: Boolean): ParseResult[TypePackageDefinition] =
    new Parser(source, fileLocation, withPositions).run(_.typePackageFile())
}

private final class Parser(src: String, fileLocation: Option[String], withPositions: Boolean) {

  private final case class Fail(error: SyntaxError) extends Exception(null, null, false, false)
  private case object TooManyErrors extends Exception(null, null, false, false)

  private val maxErrors = 20
  private val errors = ListBuffer[SyntaxError]()
  private val toks: Vector[Token] =
    Lexer.tokenize(src, (message, line, column) => errors += SyntaxError(message, Position(line, column, fileLocation)))
  private var i = 0
  // a block expression already parsed at the start of a statement, handed to primary()
  private var pendingPrimary: Option[Exp] = None

  private val hardKeywords = Set("package", "import", "type", "enum", "extends", "val", "let", "var", "need",
    "assert", "while", "do", "for", "yield", "match", "case", "if", "then", "else", "true", "false", "None",
    "Some", "new", "and", "or", "not", "is", "in", "where", "collect")
  private val statementKeywords = Set("val", "let", "var", "need", "log", "assert", "while", "do", "for",
    "import", "match", "case")
  private val hofs: Map[String, HOFOp] = Map("map" -> HOFMap, "flatMap" -> HOFFlatMap, "filter" -> HOFFilter,
    "filterNot" -> HOFFilterNot, "count" -> HOFCount, "exists" -> HOFExists, "forAll" -> HOFForAll,
    "sortWith" -> HOFSortWith, "reduceLeft" -> HOFReduceLeft, "reduceLeftOption" -> HOFReduceLeftOption,
    "takeWhile" -> HOFTakeWhile, "dropWhile" -> HOFDropWhile, "find" -> HOFFind, "distinctBy" -> HOFDistinctBy,
    "groupBy" -> HOFGroupBy, "partition" -> HOFPartition)
  private val folds: Map[String, FoldOp] = Map("fold" -> Fold, "foldLeft" -> FoldLeft, "foldRight" -> FoldRight)
  private val postfixNames = Set("size", "isEmpty", "nonEmpty", "head", "last", "headOption", "lastOption", "sum",
    "product", "mean", "meanOption", "reverse", "flatten", "toList", "toSet", "toDict", "zipWithIndex", "keys",
    "values", "str", "length")
  private val numTypeNames = Set("Integer", "Long", "Number", "BigInt", "BigDecimal")

  // ------------------------------------------------------------------ infrastructure

  def run[T](entry: Parser => T): ParseResult[T] = {
    val result =
      try Some(entry(this))
      catch {
        case Fail(e) => errors += e; None
        case TooManyErrors => None
      }
    // a failed entry always recorded an error, so result is defined when there is none
    errors.distinct.sortBy(e => (e.position.line, e.position.column)).toList match {
      case Nil => ParseSuccess(result.get)
      case first :: rest => ParseError(first, rest.take(maxErrors - 1))
    }
  }

  private def tok: Token = toks(i)
  private def peek(k: Int): Token = toks(math.min(i + k, toks.size - 1))
  private def next(): Token = { val t = toks(i); if (t.kind != TokKind.EOF) i += 1; t }
  private def pos(t: Token): Option[Position] = Option.when(withPositions)(Position(t.line, t.col, fileLocation))

  private def isSym(t: Token, s: String) = t.kind == TokKind.Sym && t.text == s
  private def isWord(t: Token, w: String) = t.kind == TokKind.Ident && t.text == w
  private def isSym(s: String): Boolean = isSym(tok, s)
  private def isWord(w: String): Boolean = isWord(tok, w)
  private def acceptSym(s: String): Boolean = isSym(s) && { next(); true }
  private def acceptWord(w: String): Boolean = isWord(w) && { next(); true }
  private def expectSym(s: String): Token = if (isSym(s)) next() else expected(s"'$s'")
  private def expectWord(w: String): Token = if (isWord(w)) next() else expected(s"'$w'")
  private def isName(t: Token) = t.kind == TokKind.Ident && !hardKeywords(t.text)

  private def describe(t: Token): String = t.kind match {
    case TokKind.EOF => "end of input"
    case TokKind.Str => s"string \"${t.text}\""
    case TokKind.Quoted => s"`${t.text}`"
    case TokKind.Enum => s"'#${t.text}'"
    case _ => s"'${t.text}'"
  }

  private def fail(message: String, at: Token = tok): Nothing =
    throw Fail(SyntaxError(message, Position(at.line, at.col, fileLocation)))
  private def expected(what: String): Nothing = fail(s"expected $what but found ${describe(tok)}")

  private def record(e: SyntaxError): Unit = {
    errors += e
    if (errors.size >= maxErrors) throw TooManyErrors
  }

  private def name(what: String = "a name"): String = if (isName(tok)) next().text else expected(what)

  private def qualId(): QualifiedIdentifier = {
    val id = name()
    val members = ListBuffer[String]()
    while (isSym(".") && peek(1).kind == TokKind.Ident) { next(); members += next().text }
    QualifiedIdentifier(id, members.toList)
  }

  // the text from token `from` to the last consumed token
  private def sliceFrom(from: Token): String = src.substring(from.start, toks(math.max(i - 1, 0)).end)

  // ------------------------------------------------------------------ entry points

  def sourceFile(): Exp = {
    val t = tok
    val errorsBefore = errors.size
    val (stmts, fin) = blockBody(allowFinal = true, endsAtCase = false)
    if (tok.kind != TokKind.EOF) expected("end of input")
    val e = finalExp(fin, errorsBefore)
    if (stmts.isEmpty) e else BlockExp(stmts, e, pos(t))
  }

  def typeNameFile(): TypeAnnotation = {
    val t = tok
    val tn = typeName()
    if (tok.kind != TokKind.EOF) expected("end of input")
    TypeAnnotation(tn, pos(t))
  }

  def typePackageFile(): TypePackageDefinition = {
    val t = tok
    val name = recovering(QualifiedIdentifier("", Nil)) { expectWord("package"); qualId() }
    val imports = ListBuffer[Import]()
    while (isWord("import")) recovering(()) { imports += importDecl() }
    val defs = ListBuffer[TypeDefinition]()
    while (tok.kind != TokKind.EOF) recovering(()) { defs += typeDef() }
    TypePackageDefinition(name, imports.toList, defs.toList, pos(t))
  }

  // the final expression of a body; a missing one is reported unless the body already had errors
  // (the placeholder is then never returned, the parse has failed)
  private def finalExp(fin: Option[Exp], errorsBefore: Int): Exp =
    fin.getOrElse(if (errors.size > errorsBefore) TripleQuestionExp() else expected("an expression"))

  // runs body; on an error records it and skips to the next type-level keyword at depth 0
  private def recovering[T](default: T)(body: => T): T = {
    val start = i
    try body
    catch {
      case Fail(e) =>
        record(e)
        if (i == start) next()
        while (!(tok.kind == TokKind.EOF || (tok.depth == 0 && tok.kind == TokKind.Ident &&
          Set("type", "enum", "ordered", "import")(tok.text)))) next()
        default
    }
  }

  // ------------------------------------------------------------------ statements

  /**
   * Statements, then (when allowFinal) one final expression, up to EOF, '}' or (in a case body)
   * the next 'case'. An expression that is not the last item is an error.
   */
  private def blockBody(allowFinal: Boolean, endsAtCase: Boolean): (List[Statement], Option[Exp]) = {
    val stmts = ListBuffer[Statement]()
    var fin: Option[Exp] = None
    val depth = tok.depth
    def atEnd = tok.kind == TokKind.EOF || isSym("}") || (endsAtCase && isWord("case"))
    while (!atEnd) {
      val start = i
      val startTok = tok
      try {
        item() match {
          case Left(s) => stmts += s
          case Right(e) =>
            if (!allowFinal) fail("expected a statement but found an expression", startTok)
            fin = Some(e)
            acceptSym(";")
            if (!atEnd) expected(if (depth == 0) "end of input" else "'}'")
        }
        acceptSym(";")
      } catch {
        case Fail(e) =>
          record(e)
          if (i == start) next()
          // the next statement keyword, ';', '}' or operand at the start of a line, at this depth
          while (!(tok.kind == TokKind.EOF || tok.depth < depth || (tok.depth == depth &&
            (isSym("}") || isSym(";") || (tok.kind == TokKind.Ident && statementKeywords(tok.text)) ||
              (tok.newlineBefore && startsOperand(tok)))))) next()
          if (tok.depth == depth) acceptSym(";")
      }
    }
    (stmts.toList, fin)
  }

  private def stmtBlock(): List[Statement] = {
    expectSym("{")
    val (stmts, _) = blockBody(allowFinal = false, endsAtCase = false)
    expectSym("}")
    stmts
  }

  // one item of a body: a statement (Left) or an expression (Right)
  private def item(): Either[Statement, Exp] = {
    val t = tok
    if (t.kind == TokKind.Ident) t.text match {
      case "val" | "let" => Left(valDecl())
      case "var" =>
        next()
        val id = name()
        val tn = if (acceptSym(":")) Some(typeName()) else None
        expectSym("=")
        Left(VarDecl(id, tn, exp(), pos(t)))
      case "assert" =>
        next()
        Left(Assert(exp(), Position(t.line, t.col, fileLocation)))
      case "need" =>
        next()
        val navs = ListBuffer(navTarget())
        while (acceptSym(",")) navs += navTarget()
        Left(NeedStatement(navs.toList, pos(t)))
      // `log(x)` and `log - 1` use a function or variable named log
      case "log" if startsOperand(peek(1)) && !(peek(1).kind == TokKind.Sym && Set("(", "-", "+")(peek(1).text)) =>
        next()
        Left(Log(exp(), pos(t)))
      case "while" =>
        next()
        val cond = exp()
        val (exact, max) = iterLimit()
        Left(While(cond, stmtBlock(), exact, max, false, pos(t)))
      case "do" =>
        next()
        if (acceptWord("nothing")) Left(DoNothing(pos(t)))
        else {
          val stmts = stmtBlock()
          expectWord("while")
          val cond = exp()
          val (exact, max) = iterLimit()
          Left(While(cond, stmts, exact, max, true, pos(t)))
        }
      case "import" => Left(importDecl())
      case "match" =>
        next()
        val e = exp()
        expectSym("{")
        val cases = ListBuffer[CaseDo]()
        while (isWord("case")) cases += caseDo()
        if (cases.isEmpty) expected("'case'")
        expectSym("}")
        Left(PatternMatchDo(e, cases.toList, pos(t)))
      case "for" =>
        next()
        val bs = bindings()
        if (isWord("do") || isSym("{")) {
          acceptWord("do")
          Left(ForStatement(bs, stmtBlock(), pos(t)))
        } else Right(forRest(t, bs))
      case _ => expressionItem()
    }
    else if (isSym("{")) {
      next()
      val (stmts, fin) = blockBody(allowFinal = true, endsAtCase = false)
      expectSym("}")
      fin match {
        case None => Left(BlockStatement(stmts, pos(t)))
        case Some(e) =>
          pendingPrimary = Some(BlockExp(stmts, e, pos(t)))
          expressionItem()
      }
    } else expressionItem()
  }

  // an expression, or an assignment when '=' follows it
  private def expressionItem(): Either[Statement, Exp] = {
    val t = tok
    val e = exp()
    if (!isSym("=")) Right(e)
    else {
      next()
      e match {
        case QualifiedIdentifierWithPos(QualifiedIdentifier(id, Seq()), p) => Left(Assignment(id, exp(), p))
        case VariableRef(id, p) => Left(Assignment(id, exp(), p))
        case q: QualifiedIdentifierWithPos =>
          Left(InputParamModifier(QualifiedNavigation(q.qid.id, q.qid.members, q.position), exp(), q.position))
        case n: Navigation if !n.postfixAttribute => Left(InputParamModifier(n, exp(), n.position))
        case _ => fail("expected a name or a navigation on the left of '='", t)
      }
    }
  }

  private def valDecl(): Statement = {
    val t = next()
    val id = name()
    if (isSym("(") && !tok.newlineBefore) {
      val params = lambdaParams()
      val resultType = if (acceptSym(":")) Some(typeName()) else None
      expectSym("=")
      val body = exp()
      // the declared type is known only when every parameter and the result are typed
      val fnType = if (params.forall(_._2.isDefined)) resultType.map(rt => FunctionTypeRef(params.map(_._2.get), rt)) else None
      ValDecl(id, fnType, LambdaExp(params, LambdaBody(body, body.position), pos(t)), pos(t))
    } else {
      val tn = if (acceptSym(":")) Some(typeName()) else None
      expectSym("=")
      ValDecl(id, tn, exp(), pos(t))
    }
  }

  private def importDecl(): Import = {
    val t = expectWord("import")
    val qid = qualId()
    val all = isSym(".") && isSym(peek(1), "*") && { next(); next(); true }
    Import(qid, all, pos(t))
  }

  private def navTarget(): QualifiedNavigation = {
    val t = tok
    val id = if (t.kind == TokKind.Quoted) next().text else name("a name to navigate from")
    val members = ListBuffer[String]()
    while (acceptSym(".")) members += (if (tok.kind == TokKind.Ident) next().text else expected("a member name"))
    QualifiedNavigation(id, members.toList, pos(t))
  }

  // ("max" | "exactly") Exp ["times"]; without it at most 1000 iterations
  private def iterLimit(): (Boolean, Exp) =
    if (isWord("max") || isWord("exactly")) {
      val exact = next().text == "exactly"
      val max = exp()
      acceptWord("times")
      (exact, max)
    } else (false, NumberLiteral("1000"))

  private def caseDo(): CaseDo = {
    expectWord("case")
    val p = simplePattern()
    expectSym("=>")
    val (stmts, _) = blockBody(allowFinal = false, endsAtCase = true)
    p match {
      case Pat.Lit(e, ps) => LiteralCaseDo(e, stmts, ps)
      case Pat.Inst(true, id, tn, where, ps) => SomeInstanceCaseDo(id, tn, where, stmts, ps)
      case Pat.Inst(false, id, tn, where, ps) => TypeInstanceCaseDo(id, tn, where, stmts, ps)
    }
  }

  // ------------------------------------------------------------------ patterns

  private enum Pat {
    case Lit(e: Exp, p: Option[Position])
    case Inst(some: Boolean, id: String, tn: Option[SimpleTypeRef], where: Option[Exp], p: Option[Position])
  }

  private def simplePattern(): Pat = {
    val t = tok
    def typeAndWhere(some: Boolean, id: String): Pat.Inst = {
      val tn = if (acceptSym(":")) Some(SimpleTypeRef(PrefixedName.fromQualifiedIdentifier(qualId()))) else None
      if (some) expectSym(")")
      // a guard cannot be a lambda: "x where ok => …" ends the guard at "=>"
      val where = if (acceptWord("where")) Some(whenExp()) else None
      Pat.Inst(some, id, tn, where, pos(t))
    }
    t.kind match {
      case TokKind.Num | TokKind.Str | TokKind.Chr | TokKind.Enum => Pat.Lit(primary(), pos(t))
      case TokKind.Sym if t.text == "-" && peek(1).kind == TokKind.Num =>
        next()
        Pat.Lit(NumberLiteral("-" + next().text, pos(t)), pos(t))
      case TokKind.Ident if Set("true", "false", "None")(t.text) => Pat.Lit(primary(), pos(t))
      case TokKind.Ident if t.text == "Some" =>
        next()
        expectSym("(")
        typeAndWhere(some = true, name())
      case _ if isName(t) => typeAndWhere(some = false, next().text)
      case _ => expected("a pattern")
    }
  }

  private def caseExp(): Case = {
    val t = expectWord("case")
    if (isSym("(")) {
      next()
      val ps = ListBuffer(simplePattern())
      while (acceptSym(",")) ps += simplePattern()
      expectSym(")")
      expectSym("=>")
      val value = exp()
      TupleCase(ps.toList.map(simpleCase(_, value)), pos(t))
    } else {
      val p = simplePattern()
      expectSym("=>")
      simpleCase(p, exp())
    }
  }

  private def simpleCase(p: Pat, value: Exp): SimpleCase = p match {
    case Pat.Lit(e, ps) => LiteralCase(e, value, ps)
    case Pat.Inst(true, id, tn, where, ps) => SomeInstanceCase(id, tn, where, value, ps)
    case Pat.Inst(false, id, tn, where, ps) => TypeInstanceCase(id, tn, where, value, ps)
  }

  // ------------------------------------------------------------------ expressions

  private def exp(): Exp = {
    val t = tok
    if (pendingPrimary.isDefined) whenExp()
    else if (isWord("if")) {
      next()
      val cond = exp()
      expectWord("then")
      val a = exp()
      if (acceptWord("else")) ConditionalExp(cond, a, exp(), pos(t)) else ConditionedVal(cond, a, pos(t))
    } else if (isWord("for")) {
      next()
      forRest(t, bindings())
    } else if (lambdaAhead) {
      val params =
        if (isSym("(")) lambdaParams()
        else { val p = next(); List((Identifier(p.text, pos(p)), None)) }
      expectSym("=>")
      val body = exp()
      LambdaExp(params, LambdaBody(body, body.position), pos(t))
    } else whenExp()
  }

  private def forRest(t: Token, bs: List[Binding]): Exp =
    if (acceptWord("yield")) ForComprehension(bs, exp(), pos(t)) else Bindings(bs, pos(t))

  // `x =>` or `( … ) =>`
  private def lambdaAhead: Boolean =
    if (isName(tok)) isSym(peek(1), "=>")
    else if (isSym("(")) {
      var k = i
      var level = 0
      while ({
        val t = toks(k)
        if (t.kind == TokKind.Sym && Set("(", "[", "{")(t.text)) level += 1
        else if (t.kind == TokKind.Sym && Set(")", "]", "}")(t.text)) level -= 1
        k += 1
        level > 0 && t.kind != TokKind.EOF
      }) ()
      isSym(toks(math.min(k, toks.size - 1)), "=>")
    } else false

  private def lambdaParams(): List[(Identifier, Option[TypeName])] = {
    expectSym("(")
    val params = ListBuffer[(Identifier, Option[TypeName])]()
    if (!isSym(")")) {
      while ({
        val t = tok
        val id = name("a parameter name")
        params += ((Identifier(id, pos(t)), if (acceptSym(":")) Some(typeName()) else None))
        acceptSym(",")
      }) ()
    }
    expectSym(")")
    params.toList
  }

  private def bindings(): List[Binding] = {
    val bs = ListBuffer(binding())
    while (acceptSym(",")) bs += binding()
    bs.toList
  }

  private def binding(): Binding = {
    val t = tok
    val id = name("a variable name")
    val tn = if (acceptSym(":")) Some(typeName()) else None
    if (isSym("<") && isSym(peek(1), "-") && peek(1).start == tok.end) { next(); next() }
    else expectWord("in")
    val coll = exp()
    val where = if (acceptWord("where")) Some(exp()) else None
    Binding(id, tn, coll, where, pos(t))
  }

  private def whenExp(): Exp = {
    val value = pairExp()
    if (acceptWord("when")) ConditionedVal(pairExp(), value, value.position) else value
  }

  private def pairExp(): Exp = {
    val k = matchExp()
    if (acceptSym("->")) PairExp(k, matchExp(), k.position) else k
  }

  private def matchExp(): Exp = {
    var e = coalExp()
    // `match x {` (not followed by '{') starts a statement on the next line
    while (isWord("match") && isSym(peek(1), "{")) {
      next()
      expectSym("{")
      val cases = ListBuffer[Case]()
      while (isWord("case")) cases += caseExp()
      if (cases.isEmpty) expected("'case'")
      expectSym("}")
      e = PatternMatchExp(e, cases.toList, e.position)
    }
    e
  }

  private def coalExp(): Exp = {
    val l = orExp()
    if (acceptSym("??")) BinExp(l, CoalescingOp, coalExp(), l.position) else l
  }

  private def orExp(): Exp = {
    var l = andExp()
    while (isWord("or") || isSym("||")) { next(); l = BinExp(l, OrOp, andExp(), l.position) }
    l
  }

  private def andExp(): Exp = {
    var l = notExp()
    while (isWord("and") || isSym("&&")) { next(); l = BinExp(l, AndOp, notExp(), l.position) }
    l
  }

  private def notExp(): Exp =
    if (pendingPrimary.isEmpty && (isWord("not") || isSym("!"))) { val t = next(); Prefixed(Not, notExp(), pos(t)) }
    else relExp()

  private val compOps: Map[String, InfixOp] = Map("==" -> EqOp, "!=" -> NEqOp, "<" -> Lt, "<=" -> LtEq, ">" -> Gt, ">=" -> GtEq)

  private def relExp(): Exp = {
    val t = tok
    val l = addExp()
    def negated(neg: Boolean, e: Exp) = if (neg) Prefixed(Not, e, l.position) else e
    if (tok.kind == TokKind.Sym && compOps.contains(tok.text)) {
      val op = compOps(next().text)
      BinExp(l, op, addExp(), l.position)
    } else if (isWord("is")) {
      next()
      val neg = acceptWord("not")
      if (!neg && (isWord("less") || isWord("greater"))) {
        val less = next().text == "less"
        expectWord("than")
        val orEqual = isWord("or") && isWord(peek(1), "equal") && { next(); next(); expectWord("to"); true }
        val op = (less, orEqual) match {
          case (true, false) => Lt
          case (true, true) => LtEq
          case (false, false) => Gt
          case (false, true) => GtEq
        }
        BinExp(l, op, addExp(), l.position)
      } else if ((isWord("a") || isWord("an")) && isName(peek(1))) {
        next()
        val tt = tok
        val qid = qualId()
        negated(neg, BinExp(l, IsAOp, PrefixedNameWithPos(PrefixedName.fromQualifiedIdentifier(qid), pos(tt)), l.position))
      } else if (isWord("one") && isWord(peek(1), "of")) {
        next(); next()
        IsOneOf(l, neg, parenList(), l.position)
      } else if (isWord("present") || isWord("absent")) {
        val present = next().text == "present"
        PresenceCheck(navigationOf(l, t), present != neg, l.position)
      } else if (isName(tok)) {
        val m = next().text
        negated(neg, l match {
          case n: Navigation if !n.postfixAttribute => n.addPostfix(m)
          case _ => Navigation(l, Seq(m), true, l.position)
        })
      } else expected("'a', 'one of', 'present', 'absent' or a boolean member after 'is'")
    } else if (isWord("in") || isWord("out")) {
      val op = if (next().text == "in") InOp else OutOp
      val lb = if (acceptSym("[")) Inclusive else if (acceptSym("(")) Exclusive else expected("'[' or '('")
      val lo = exp()
      expectSym(",")
      val hi = exp()
      val rb = if (acceptSym("]")) Inclusive else if (acceptSym(")")) Exclusive else expected("']' or ')'")
      IntervalExp(l, op, lb, lo, hi, rb, l.position)
    } else if (isWord("contains")) {
      next()
      if (isWord("one") && isWord(peek(1), "of") && isSym(peek(2), "(")) { next(); next(); ContainsOneOf(l, parenList(), l.position) }
      else if (isWord("key") && startsOperand(peek(1))) { next(); DictContainsKey(l, addExp(), l.position) }
      else Contains(l, addExp(), l.position)
    } else l
  }

  private def startsOperand(t: Token): Boolean = t.kind match {
    case TokKind.Ident => !hardKeywords(t.text) || Set("true", "false", "None", "Some", "new", "collect", "not")(t.text)
    case TokKind.Sym => Set("(", "[", "{", "-", "+", "!", "???")(t.text)
    case TokKind.EOF => false
    case _ => true
  }

  private def navigationOf(e: Exp, t: Token): QualifiedNavigation | Navigation = e match {
    case q: QualifiedIdentifierWithPos => QualifiedNavigation(q.qid.id, q.qid.members, q.position)
    case v: VariableRef => QualifiedNavigation(v.id, Nil, v.position)
    case n: Navigation => n
    case _ => fail("expected a name or a navigation before 'is present' / 'is absent'", t)
  }

  private def addExp(): Exp = {
    var l = mulExp()
    while (isSym("+") || isSym("-")) {
      val op = if (next().text == "+") Add else Sub
      l = BinExp(l, op, mulExp(), l.position)
    }
    l
  }

  private def mulExp(): Exp = {
    var l = prefixExp()
    while (isSym("*") || isSym("/") || isSym("%")) {
      val op = next().text match { case "*" => Mul; case "/" => Div; case _ => Rem }
      l = BinExp(l, op, prefixExp(), l.position)
    }
    l
  }

  private def prefixExp(): Exp =
    if (pendingPrimary.isEmpty && (isSym("-") || isSym("+"))) {
      val t = next()
      Prefixed(if (t.text == "-") Minus else Plus, prefixExp(), pos(t))
    } else postfixExp()

  private def postfixExp(): Exp = {
    var e = primary()
    def member(m: String): Unit = e = e match {
      case n: Navigation if !n.postfixAttribute => n.addMember(m)
      case _ => Navigation(e, Seq(m), false, e.position)
    }
    def parenExp(): Exp = { expectSym("("); val x = exp(); expectSym(")"); x }
    var continue = true
    while (continue) {
      if (isSym(".") && peek(1).kind == TokKind.Ident) {
        val m = peek(1).text
        val call = isSym(peek(2), "(")
        if (call && hofs.contains(m)) {
          next(); next()
          e = BinExp(e, hofs(m), parenExp(), e.position)
        } else if (call && folds.contains(m)) {
          next(); next()
          val z = parenExp()
          val f = parenExp()
          val onOption = f match { case LambdaExp(vs, _, _) => vs.size == 1; case _ => false }
          e = FoldExp(e, folds(m), onOption, z, f, e.position)
        } else if (call && m == "scanLeft") {
          next(); next()
          val z = parenExp()
          e = ScanLeftExp(e, z, parenExp(), e.position)
        } else {
          next(); next()
          if (postfixNames(m) && isSym("(") && isSym(peek(1), ")")) { next(); next() }
          member(m)
        }
      } else if (isSym("?.")) {
        next()
        member("?" + (if (tok.kind == TokKind.Ident) next().text else expected("a member name")))
      } else if (isSym("(") && !tok.newlineBefore) {
        e match {
          case ParExpression(lambda: LambdaExp, p) => e = LambdaApplication(lambda, argList(), p)
          case _ => fail("only a function name or a parenthesized lambda can be applied to arguments")
        }
      } else if (isSym("[") && !tok.newlineBefore) {
        next()
        val key = exp()
        expectSym("]")
        e = DictLookup(e, key, e.position)
      } else continue = false
    }
    e
  }

  private def argList(): List[Exp] = {
    expectSym("(")
    val args = ListBuffer[Exp]()
    if (!isSym(")")) {
      args += exp()
      while (acceptSym(",")) args += exp()
    }
    expectSym(")")
    args.toList
  }

  // "(" Exp {"," Exp} ")"
  private def parenList(): List[Exp] = {
    val args = argList()
    if (args.isEmpty) fail("expected at least one value", toks(i - 1))
    args
  }

  private def primary(): Exp = {
    val t = tok
    pendingPrimary match {
      case Some(e) =>
        pendingPrimary = None
        return e
      case None =>
    }
    t.kind match {
      case TokKind.Num => next(); NumberLiteral(t.text, pos(t))
      case TokKind.Str => next(); StringLiteral(t.text, pos(t))
      case TokKind.Chr => next(); CharLiteral(t.text.head, pos(t))
      case TokKind.Enum => next(); EnumLiteral(t.text, pos(t))
      case TokKind.Quoted | TokKind.SysVar => next(); VariableRef(t.text, pos(t))
      case TokKind.Sym => t.text match {
        case "???" => next(); TripleQuestionExp(pos(t))
        case "(" =>
          val es = argList()
          es match {
            case Nil => fail("expected an expression but found ')'", toks(i - 1))
            case List(e) => ParExpression(e, pos(t))
            case _ => TupleExp(es, pos(t))
          }
        case "[" => listOrRange()
        case "{" =>
          next()
          val errorsBefore = errors.size
          val (stmts, fin) = blockBody(allowFinal = true, endsAtCase = false)
          val e = finalExp(fin, errorsBefore)
          expectSym("}")
          BlockExp(stmts, e, pos(t))
        case _ => expected("an expression")
      }
      case TokKind.Ident => t.text match {
        case "true" | "false" => next(); BooleanLiteral(t.text == "true", pos(t))
        case "None" => next(); NoneLiteral(pos(t))
        case "Some" =>
          next()
          expectSym("(")
          val e = exp()
          expectSym(")")
          SomeCons(e, pos(t))
        case "new" =>
          next()
          val cls = qualId()
          expectSym("(")
          val params = ListBuffer[(String, Exp)]()
          if (!isSym(")")) {
            while ({
              val n = name("a member name")
              expectSym("=")
              params += ((n, exp()))
              acceptSym(",")
            }) ()
          }
          expectSym(")")
          val as = if (acceptWord("as")) Some(name()) else None
          ObjectCons(cls, params.toList, as, pos(t))
        case "collect" =>
          next()
          expectSym("{")
          val lines = ListBuffer[YieldElementWhen]()
          while (isWord("yield")) {
            val y = next()
            val value = pairExp()
            expectWord("when")
            lines += YieldElementWhen(exp(), value, pos(y))
          }
          expectSym("}")
          CollectExp(lines.toList, pos(t))
        case "all" if isWord(peek(1), "the") =>
          next()
          val (b, es) = theFollowing()
          AllExp(b, es, pos(t))
        case "none" if isWord(peek(1), "of") =>
          next(); next()
          val (b, es) = theFollowing()
          NoneExp(b, es, pos(t))
        case "at" if isWord(peek(1), "least") || isWord(peek(1), "most") =>
          next()
          val typ = if (next().text == "least") Least else Most
          val num = addExp()
          expectWord("of")
          val (b, es) = theFollowing()
          AtLeastMostExp(typ, num, b, es, pos(t))
        case "List" | "Set" | "Dict" if isSym(peek(1), "(") && !peek(1).newlineBefore =>
          next()
          val es = argList()
          t.text match {
            case "List" => SeqCons(es, pos(t))
            case "Set" => SetCons(es, pos(t))
            case _ => DictCons(es.map {
              case PairExp(k, v, _) => (k, v)
              case _ => fail("expected key -> value pairs in Dict(…)", t)
            }, pos(t))
          }
        case w if hardKeywords(w) => expected("an expression")
        case _ =>
          // a name chain a.b.c, cut before a HOF/fold call and after a postfix member with "()"
          next()
          val members = ListBuffer[String]()
          var open = true
          while (open && isSym(".") && peek(1).kind == TokKind.Ident &&
            !(isSym(peek(2), "(") && (hofs.contains(peek(1).text) || folds.contains(peek(1).text) || peek(1).text == "scanLeft"))) {
            next()
            val m = next().text
            members += m
            if (postfixNames(m) && isSym("(") && isSym(peek(1), ")")) { next(); next(); open = false }
          }
          val qid = QualifiedIdentifier(t.text, members.toList)
          if (open && isSym("(") && !tok.newlineBefore) QualifiedIdWithArgs(qid, argList(), pos(t))
          else QualifiedIdentifierWithPos(qid, pos(t))
      }
      case TokKind.EOF => expected("an expression")
    }
  }

  // "the following" ("are" | "is") BoolLit "{" {"|" Exp} "}"
  private def theFollowing(): (Boolean, List[Exp]) = {
    expectWord("the")
    expectWord("following")
    if (!acceptWord("are") && !acceptWord("is")) expected("'are' or 'is'")
    val b = if (acceptWord("true")) true else if (acceptWord("false")) false else expected("'true' or 'false'")
    expectSym("{")
    val es = ListBuffer[Exp]()
    while (acceptSym("|")) es += exp()
    expectSym("}")
    (b, es.toList)
  }

  private def listOrRange(): Exp = {
    val t = expectSym("[")
    if (acceptSym("]")) SeqCons(Nil, pos(t))
    else {
      val firstTok = tok
      val first = exp()
      if (isWord("to") || isWord("until")) {
        val from = first match {
          case NumberLiteral(v, _) if v.forall(_.isDigit) => v.toIntOption
          case Prefixed(Minus, NumberLiteral(v, _), _) if v.forall(_.isDigit) => v.toIntOption.map(-_)
          case _ => None
        }
        if (from.isEmpty) fail("expected an integer literal as range bound", firstTok)
        val until = next().text == "until"
        val to = signedInt()
        val by = if (acceptWord("by")) Some(signedInt()) else None
        expectSym("]")
        // RangeCons is inclusive: `until` stops one step before its bound
        val last = if (!until) to else if (by.exists(_ < 0)) to + 1 else to - 1
        RangeCons(from.get, last, by, pos(t))
      } else {
        val es = ListBuffer(first)
        while (acceptSym(",")) es += exp()
        expectSym("]")
        SeqCons(es.toList, pos(t))
      }
    }
  }

  private def signedInt(): Int = {
    val neg = acceptSym("-")
    val t = tok
    val v = if (t.kind == TokKind.Num) t.text.toIntOption else None
    if (v.isEmpty) expected("an integer literal")
    next()
    if (neg) -v.get else v.get
  }

  // ------------------------------------------------------------------ type names

  private def typeName(): TypeName =
    if (isSym("(")) {
      next()
      val ts = ListBuffer[TypeName]()
      if (!isSym(")")) {
        ts += typeName()
        while (acceptSym(",")) ts += typeName()
      }
      expectSym(")")
      if (acceptSym("=>")) FunctionTypeRef(ts.toList, typeName())
      else ts.toList match {
        case Nil => expected("'=>'")
        case List(one) => one
        case all => TupleTypeRef(all)
      }
    } else {
      val qid = qualId()
      val atom =
        if (isSym("[")) {
          next()
          val first = typeName()
          val tn =
            if (qid.fullName == "Dict") { expectSym(","); DictionaryTypeRef(first, typeName()) }
            else CollectionTypeRef(qid.fullName, first)
          expectSym("]")
          tn
        } else SimpleTypeRef(PrefixedName.fromQualifiedIdentifier(qid))
      if (acceptSym("=>")) FunctionTypeRef(List(atom), typeName()) else atom
    }

  // ------------------------------------------------------------------ type declarations

  private def typeDef(): TypeDefinition = {
    val t = tok
    if (isWord("ordered") || isWord("enum")) {
      val ordered = acceptWord("ordered")
      expectWord("enum")
      val id = name("an enum name")
      expectSym("{")
      val values = ListBuffer[String]()
      while (!isSym("}")) {
        values += (if (tok.kind == TokKind.Str || isName(tok)) next().text else expected("an enum value"))
        if (!isSym("}")) expectSym(",")
      }
      next()
      EnumDefinition(id, ordered, values.toArray, pos(t))
    } else if (isWord("type")) {
      next()
      val id = name("a type name")
      if (acceptSym("=")) aliasBody(t, id)
      else {
        val parent = if (acceptWord("extends")) Some(name("a type name")) else None
        expectSym("{")
        val members = ListBuffer[AMemberDefinition]()
        while (!isSym("}")) {
          members += memberDef()
          if (!acceptSym(",")) acceptSym(";")
        }
        next()
        val predicate = if (isWord("where")) Some(typePredicate()) else None
        ObjectTypeDefinition(id, parent, members.toList, predicate, pos(t))
      }
    } else expected("a type definition ('type', 'enum' or 'ordered enum')")
  }

  private def memberDef(): AMemberDefinition = {
    val t = tok
    // a qualifier or relationship word is a member name when ':' or '(' follows it
    def isModifier(words: Set[String]) = tok.kind == TokKind.Ident && words(tok.text) && !isSym(peek(1), ":") && !isSym(peek(1), "(")
    val qualification =
      if (isModifier(Set("required", "abstract"))) { if (next().text == "required") RequiredQualif else AbstractQualif }
      else NoQualif
    val relationship = if (isModifier(Set("has", "uses"))) RelationshipEnumType.withNameOpt(next().text) else None
    val multTok = tok
    val multKey =
      if (tok.kind != TokKind.Num) None
      else {
        val a = next().text
        if (acceptSym("..")) Some(a + ".." + (if (tok.kind == TokKind.Num) next().text else expected("a number")))
        else if (acceptSym("+")) Some(a + "+")
        else Some(a)
      }
    val id = name("a member name")
    val singular = if (acceptSym("(")) { val s = name("the singular name"); expectSym(")"); Some(s) } else None
    expectSym(":")
    val tn = typeName()
    if (isSym("=")) {
      if (qualification != NoQualif || relationship.isDefined || multKey.isDefined || singular.isDefined)
        fail("a derived member takes no qualifier, relationship, multiplicity or singular name", t)
      next()
      val from = tok
      val e = exp()
      DerivedMemberDefinition(id, tn, e, sliceFrom(from), pos(t))
    } else {
      val multiplicity = multKey match {
        case None =>
          if (singular.isDefined) fail("a singular name is only allowed with the multiplicities 0+ and 1+", t)
          One
        case Some(key) => Multiplicity.parse(key, singular).getOrElse {
          if (!Set("0..1", "1", "0+", "1+")(key)) fail(s"invalid multiplicity '$key' (expected 0..1, 1, 0+ or 1+)", multTok)
          else if (singular.isEmpty) fail(s"the multiplicity $key needs the singular name in parentheses, e.g. loans (loan)", multTok)
          else fail("a singular name is only allowed with the multiplicities 0+ and 1+", multTok)
        }
      }
      MemberDefinition(MemberLeft(id, relationship.getOrElse(Has), multiplicity, qualification, pos(t)), tn, pos(t))
    }
  }

  private def typePredicate(): TypePredicate = {
    val t = expectWord("where")
    val v = name("the predicate variable")
    expectSym("=>")
    val from = tok
    val e = exp()
    TypePredicate(v, sliceFrom(from), e, pos(t))
  }

  private def aliasBody(t: Token, id: String): TypeDefinition =
    if (isWord("Text") && isSym(peek(1), "(")) {
      next(); next()
      var min, max, regex: Option[String] = None
      while ({
        val c = tok
        val key = name("'minLength', 'maxLength' or 'regex'")
        expectSym("=")
        def int() = if (tok.kind == TokKind.Num && tok.text.forall(_.isDigit)) Some(next().text) else expected("an integer")
        key match {
          case "minLength" => min = int()
          case "maxLength" => max = int()
          case "regex" => regex = if (tok.kind == TokKind.Str) Some(next().text) else expected("a string")
          case _ => fail(s"expected 'minLength', 'maxLength' or 'regex' but found '$key'", c)
        }
        acceptSym(",")
      }) ()
      expectSym(")")
      ConstrainedTextTypeDefinition(id, min, max, regex, pos(t))
    } else if (tok.kind == TokKind.Ident && numTypeNames(tok.text) && (isWord(peek(1), "in") || isWord(peek(1), "step"))) {
      val numType = next().text
      val (lo, hi) =
        if (acceptWord("in")) {
          val exclusiveLo = if (acceptSym("[")) false else if (acceptSym("(")) true else expected("'[' or '('")
          val lo = bound(exclusiveLo)
          expectSym(",")
          val hiValue = if (acceptSym("*")) None else Some(signedNum())
          val exclusiveHi = if (acceptSym("]")) false else if (acceptSym(")")) true else expected("']' or ')'")
          (lo, hiValue.map(BoundDef(_, exclusiveHi)))
        } else (None, None)
      val step = if (acceptWord("step")) Some(signedNum()) else None
      ConstrainedNumTypeDefinition(id, numType, lo, hi, step, pos(t))
    } else {
      val wrapped = name("a type name")
      val predicate = if (isWord("where")) Some(typePredicate()) else None
      val ops = if (isWord("with")) Some(opsControl()) else None
      WrapperTypeDefinition(id, wrapped, predicate, ops, pos(t))
    }

  private def bound(exclusive: Boolean): Option[BoundDef] =
    if (acceptSym("*")) None else Some(BoundDef(signedNum(), exclusive))

  private def signedNum(): String = {
    val sign = if (acceptSym("-")) "-" else ""
    if (tok.kind == TokKind.Num) sign + next().text else expected("a number")
  }

  // "with" "ops" "{" {("underlying" | "within" | "unary") "(" [flag {"," flag}] ")"} "}"; listed flags are true
  private def opsControl(): OpsControl = {
    val groups = Map("underlying" -> Set("eq", "order", "inherent"), "within" -> Set("assign", "eq", "order", "inherent"),
      "unary" -> Set("underlying", "implicitConversion", "constructor", "conversionToText"))
    expectWord("with")
    expectWord("ops")
    expectSym("{")
    val on = scala.collection.mutable.Set[(String, String)]()
    while (!isSym("}")) {
      val group = if (tok.kind == TokKind.Ident && groups.contains(tok.text)) next().text else expected("'underlying', 'within' or 'unary'")
      expectSym("(")
      while (!isSym(")")) {
        on += ((group, if (tok.kind == TokKind.Ident && groups(group)(tok.text)) next().text else expected(s"one of ${groups(group).mkString(", ")}")))
        if (!isSym(")")) expectSym(",")
      }
      next()
    }
    next()
    def f(g: String, flag: String) = on((g, flag))
    OpsControl(OpsWithUnderlying(f("underlying", "eq"), f("underlying", "order"), f("underlying", "inherent")),
      OpsWithin(f("within", "assign"), f("within", "eq"), f("within", "order"), f("within", "inherent")),
      UnaryOps(f("unary", "underlying"), f("unary", "implicitConversion"), f("unary", "constructor"), f("unary", "conversionToText")))
  }
}

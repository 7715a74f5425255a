/*
 * Checks the three parser entry points, parseTypeDeclarations, parseSource and parseTypeName, by
 * comparing their trees with trees built by hand. Failures are checked as (line, column, message)
 * triples. A file name together with the true flag asks for positions: nodes then carry
 * Position(line, column, file), with line and column counted from 1. Goal bodies generated by
 * AndGoal, OrGoal and AtLeastNGoal are parsed back to check that they turn into the intended
 * quantifier expressions.
 */
package luego.parsers

import luego.build.decisions.{AndGoal, AtLeastNGoal, InfoNode, OrGoal}
import luego.build.parsing.LuegoAst.*
import luego.build.parsing.{ParseError, ParseResult, ParseSuccess, Position}
import luego.enums.Operators.*
import luego.types.*
import luego.types.Members.{Has, Many, One, Uses, ZeroOrOne}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class LuegoParserTest {

  /**
   * Unwraps a successful parse, or fails the test with the error's text so the failure shows what
   * was refused.
   */
  private def ok[T](r: ParseResult[T]): T = r match {
    case ParseSuccess(v) => v
    case e: ParseError => fail(e.toString)
  }
  /**
   * Parses a body without a file name and without positions.
   */
  private def exp(s: String): Exp = ok(LuegoParser.parseSource(s, None, false))
  /**
   * Turns a failed parse into (line, column, message) triples, in the order reported. A successful
   * parse fails the test and prints the tree it produced.
   */
  private def errors(r: ParseResult[?]): List[(Int, Int, String)] = r match {
    case e: ParseError => e.errors.map(se => (se.getPosition.line, se.getPosition.column, se.getMessage))
    case ParseSuccess(v) => fail(s"expected a syntax error, parsed $v")
  }
  /**
   * qi("p", "name") is the tree for p.name: a root identifier followed by member names.
   */
  private def qi(id: String, members: String*) = QualifiedIdentifierWithPos(QualifiedIdentifier(id, members))
  private def num(v: String) = NumberLiteral(v)
  /**
   * Builds a type reference from a written name, dotted names included, as in tn("acme.Loan").
   */
  private def tn(s: String) = SimpleTypeRef(PrefixedName.fromString(s))

  @Test
  def typeDeclarationsOfAPackage(): Unit = {
    // ''' stands for a triple-quoted string, which cannot be written inside this Scala literal;
    // replace turns it back before parsing.
    val src =
      """package acme.credit
        |import acme.common.*
        |import luego.text.*
        |
        |ordered enum RiskLevel { Low, Medium, High }
        |enum Status { "In progress", Approved, Rejected }
        |
        |type Code = Text(minLength = 2, maxLength = 8, regex = '''[A-Z0-9]+''')
        |type Rate = Number in [0, 1] step 0.001
        |type Age  = Integer in [0, 150)
        |type Email = Text where e => isValidEmail(e)
        |type Id = Integer with ops { underlying(eq) unary(constructor, underlying) }
        |
        |type Party {
        |  required name: Text
        |  abstract score: Number
        |}
        |type Person extends Party {
        |  0..1 birthDate: Date
        |  has 0+ loans (loan): Loan
        |  uses 0..1 employer: Company,
        |  tags: List[Text];
        |  isAdult: Boolean = this.age >= 18
        |} where p => p.name != ""
        |""".stripMargin.replace("'''", "\"\"\"")
    val located = ok(LuegoParser.parseTypeDeclarations(src, Some("acme/credit/datatypes.luego"), true))
    assertEquals(Some(Position(5, 1, Some("acme/credit/datatypes.luego"))), located.definitions.head.position)
    assertEquals(Some(Position(23, 3, Some("acme/credit/datatypes.luego"))),
      located.definitions.last.asInstanceOf[ObjectTypeDefinition].memberDefs.last.position)

    // Parsed again without positions, for the structural comparisons.
    val tpd = ok(LuegoParser.parseTypeDeclarations(src, None, false))
    assertEquals("acme.credit", tpd.name.fullName)
    // Each import becomes its path plus whether it ends in .*.
    assertEquals(List(("acme.common", true), ("luego.text", true)), tpd.imports.map(i => (i.path.fullName, i.all)).toList)
    assertEquals(List("RiskLevel", "Status", "Code", "Rate", "Age", "Email", "Id", "Party", "Person"), tpd.definitions.map(_.id).toList)
    val defs = tpd.definitions.map(d => d.id -> d).toMap
    // The boolean field separates ordered enums from plain ones. A quoted value keeps its space
    // and loses its quotes.
    val EnumDefinition(_, true, risk, _) = defs("RiskLevel"): @unchecked
    assertEquals(List("Low", "Medium", "High"), risk.toList)
    val EnumDefinition(_, false, status, _) = defs("Status"): @unchecked
    assertEquals(List("In progress", "Approved", "Rejected"), status.toList)

    // Limits and the regex are kept as source text. A closing ) makes a bound exclusive, as for
    // Age's upper bound 150.
    assertEquals(ConstrainedTextTypeDefinition("Code", Some("2"), Some("8"), Some("[A-Z0-9]+")), defs("Code"))
    assertEquals(ConstrainedNumTypeDefinition("Rate", "Number", Some(BoundDef("0")), Some(BoundDef("1")), Some("0.001")), defs("Rate"))
    assertEquals(ConstrainedNumTypeDefinition("Age", "Integer", Some(BoundDef("0")), Some(BoundDef("150", exclusive = true)), None), defs("Age"))
    // A where clause keeps its parameter name, the raw text after the arrow and the parsed body.
    assertEquals(WrapperTypeDefinition("Email", "Text", Some(TypePredicate("e", "isValidEmail(e)",
      QualifiedIdWithArgs(QualifiedIdentifier("isValidEmail", Nil), List(qi("e"))))), None), defs("Email"))
    // Only the names listed in the ops block set flags; every other option stays false.
    assertEquals(Some(OpsControl(OpsWithUnderlying(true, false, false), OpsWithin(false, false, false, false), UnaryOps(true, false, true, false))),
      defs("Id").asInstanceOf[WrapperTypeDefinition].opsControlOpt)

    // required maps to RequiredQualif, abstract to AbstractQualif and no qualifier to NoQualif. A
    // plain member is Has with multiplicity One.
    assertEquals(ObjectTypeDefinition("Party", None, List(
      MemberDefinition(MemberLeft("name", Has, One, RequiredQualif), tn("Text")),
      MemberDefinition(MemberLeft("score", Has, One, AbstractQualif), tn("Number"))), None), defs("Party"))
    // 0..1 becomes ZeroOrOne, and 0+ becomes Many carrying the singular name written in
    // parentheses. uses gives Uses. A member may end in a comma or a semicolon. A derived member
    // keeps both its parsed expression and its text.
    assertEquals(ObjectTypeDefinition("Person", Some("Party"), List(
      MemberDefinition(MemberLeft("birthDate", Has, ZeroOrOne, NoQualif), tn("Date")),
      MemberDefinition(MemberLeft("loans", Has, Many("loan"), NoQualif), tn("Loan")),
      MemberDefinition(MemberLeft("employer", Uses, ZeroOrOne, NoQualif), tn("Company")),
      MemberDefinition(MemberLeft("tags", Has, One, NoQualif), CollectionTypeRef("List", tn("Text"))),
      DerivedMemberDefinition("isAdult", tn("Boolean"), BinExp(qi("this", "age"), GtEq, num("18")), "this.age >= 18")),
      Some(TypePredicate("p", "p.name != \"\"", BinExp(qi("p", "name"), NEqOp, StringLiteral(""))))), defs("Person"))
  }

  @Test
  def bodyWithStatementsAndFinalExpression(): Unit = {
    val body =
      """val total = applicant.loans.map(l => l.amount).sum
        |let ratio(x: Number, y: Number) = x / y
        |if total > 0 and applicant is employed
        |then ratio(total, `monthly income` ?? 1.0) in [0, 0.4]
        |else applicant.status == #Approved""".stripMargin
    // let is stored as a ValDecl holding a typed lambda. .sum after a map becomes a Navigation
    // step. "is employed" is a Navigation with its flag true. A backquoted name becomes one
    // VariableRef. in [0, 0.4] gives an IntervalExp with both ends Inclusive.
    val expected = BlockExp(List(
      ValDecl("total", None, Navigation(BinExp(qi("applicant", "loans"), HOFMap,
        LambdaExp(List((Identifier("l"), None)), LambdaBody(qi("l", "amount")))), Seq("sum"), false)),
      ValDecl("ratio", None, LambdaExp(List((Identifier("x"), Some(tn("Number"))), (Identifier("y"), Some(tn("Number")))),
        LambdaBody(BinExp(qi("x"), Div, qi("y")))))),
      ConditionalExp(
        BinExp(BinExp(qi("total"), Gt, num("0")), AndOp, Navigation(qi("applicant"), Seq("employed"), true)),
        IntervalExp(QualifiedIdWithArgs(QualifiedIdentifier("ratio", Nil), List(qi("total"),
          BinExp(VariableRef("monthly income"), CoalescingOp, num("1.0")))), InOp, Inclusive, num("0"), num("0.4"), Inclusive),
        BinExp(qi("applicant", "status"), EqOp, EnumLiteral("Approved"))))
    assertEquals(expected, exp(body))

    // with positions: every node at its first token, relative to the body, with the file location
    val located = ok(LuegoParser.parseSource(body, Some("m.dm.yaml"), true)).asInstanceOf[BlockExp]
    val cond = located.exp.asInstanceOf[ConditionalExp]
    assertEquals(Some(Position(3, 1, Some("m.dm.yaml"))), cond.position)
    assertEquals(Some(Position(3, 4, Some("m.dm.yaml"))), cond.cond.position)
    assertEquals(Some(Position(4, 19, Some("m.dm.yaml"))), cond.trueExp.asInstanceOf[IntervalExp].e.asInstanceOf[QualifiedIdWithArgs].passedArgs(1).position)

    // every statement form, and an assignment / input modification recognised after the expression;
    // a `match x {` statement after an expression is not a match on that expression
    val stmts = exp(
      """var n: Integer = 0; n = n + 1
        |applicant.income = 10
        |assert n >= 1
        |match n { case 1 => log "one" case x: Integer where x > 1 => do nothing case _ => { n = 0 } }
        |need applicant.income, `x`.y
        |log "step"
        |while n < 10 max 100 times { n = n + 1 }
        |do { n = n - 1 } while n > 0 exactly 3
        |for l in applicant.loans where l.open { log l }
        |import luego.text.*
        |{ val b = 2; b } * n""".stripMargin).asInstanceOf[BlockExp]
    // Assigning to a plain name gives Assignment, while assigning to a path gives
    // InputParamModifier. Assert records its own position even when positions are off. The while
    // with "max 100 times" has both flags false, and the do-while with "exactly 3" has both flags
    // true. An import is also a statement.
    assertEquals(List(
      VarDecl("n", Some(tn("Integer")), num("0")),
      Assignment("n", BinExp(qi("n"), Add, num("1"))),
      InputParamModifier(QualifiedNavigation("applicant", Seq("income")), num("10")),
      Assert(BinExp(qi("n"), GtEq, num("1")), Position(3, 1, None)),
      PatternMatchDo(qi("n"), List(
        LiteralCaseDo(num("1"), List(Log(StringLiteral("one")))),
        TypeInstanceCaseDo("x", Some(tn("Integer")), Some(BinExp(qi("x"), Gt, num("1"))), List(DoNothing())),
        TypeInstanceCaseDo("_", None, None, List(BlockStatement(List(Assignment("n", num("0")))))))),
      NeedStatement(List(QualifiedNavigation("applicant", Seq("income")), QualifiedNavigation("x", Seq("y")))),
      Log(StringLiteral("step")),
      While(BinExp(qi("n"), Lt, num("10")), List(Assignment("n", BinExp(qi("n"), Add, num("1")))), false, num("100"), false),
      While(BinExp(qi("n"), Gt, num("0")), List(Assignment("n", BinExp(qi("n"), Sub, num("1")))), true, num("3"), true),
      ForStatement(List(Binding("l", None, qi("applicant", "loans"), Some(qi("l", "open")))), List(Log(qi("l")))),
      Import(QualifiedIdentifier("luego", Seq("text")), true)), stmts.statements)
    // A braced block at the start of a line is the left operand of *, so the whole last line is
    // the result expression.
    assertEquals(BinExp(BlockExp(List(ValDecl("b", None, num("2"))), qi("b")), Mul, qi("n")), stmts.exp)
  }

  @Test
  def generatedGoalBodiesAndExpressionForms(): Unit = {
    // The second info's name contains a space, yet the generated text must still parse back to a
    // single VariableRef.
    val a = InfoNode("a", None, BooleanType)
    val bc = InfoNode("b c", None, BooleanType)
    assertEquals(AllExp(true, List(VariableRef("a"), VariableRef("b c"))), exp(AndGoal("g", a, bc).logicDefinition))
    // A goal without sub-goals still generates a parsable body: an empty all.
    assertEquals(AllExp(true, Nil), exp(AndGoal("g").logicDefinition))
    // An or-goal becomes "at least 1" of its parts, and AtLeastNGoal uses its own count.
    assertEquals(AtLeastMostExp(Least, num("1"), true, List(VariableRef("a"), VariableRef("b c"))), exp(OrGoal("g", a, bc).logicDefinition))
    assertEquals(AtLeastMostExp(Least, num("2"), true, List(VariableRef("a"), VariableRef("b c"))), exp(AtLeastNGoal("g", 2, List(a, bc)).logicDefinition))

    // Ranges with literal bounds are computed while parsing: 1 until 10 by 3 gives RangeCons(1, 9,
    // Some(3)), the exclusive end lowered by one. "if c then 1" without else gives the same
    // ConditionedVal as a when. A ?. step is kept as a name prefixed with ?. A fold with a
    // one-parameter lambda sets FoldExp's flag to true. Comments are skipped.
    val cases: List[(String, Exp)] = List(
      "$now + 42L" -> BinExp(VariableRef("$now"), Add, num("42L")),
      "e in [1, 5)" -> IntervalExp(qi("e"), InOp, Inclusive, num("1"), num("5"), Exclusive),
      "???" -> TripleQuestionExp(),
      "at most n - 1 of the following is false { | x > 1 | none of the following are true { } }" ->
        AtLeastMostExp(Most, BinExp(qi("n"), Sub, num("1")), false, List(BinExp(qi("x"), Gt, num("1")), NoneExp(true, Nil))),
      "[1 until 10 by 3]" -> RangeCons(1, 9, Some(3)),
      "[-2 to 2]" -> RangeCons(-2, 2),
      "[a, 'c', 2.5e3]" -> SeqCons(List(qi("a"), CharLiteral('c'), num("2.5e3"))),
      "x?.y.z[k] ?? d.size()" -> BinExp(DictLookup(Navigation(qi("x"), Seq("?y", "z"), false), qi("k")), CoalescingOp, qi("d", "size")),
      "xs.fold(0)((a, b) => a + b) + o.fold(0)(v => v)" -> BinExp(
        FoldExp(qi("xs"), Fold, false, num("0"), LambdaExp(List((Identifier("a"), None), (Identifier("b"), None)), LambdaBody(BinExp(qi("a"), Add, qi("b"))))),
        Add, FoldExp(qi("o"), Fold, true, num("0"), LambdaExp(List((Identifier("v"), None)), LambdaBody(qi("v"))))),
      "xs.scanLeft(0)(f).filter(p)" -> BinExp(ScanLeftExp(qi("xs"), num("0"), qi("f")), HOFFilter, qi("p")),
      "(x => x)(1)" -> LambdaApplication(LambdaExp(List((Identifier("x"), None)), LambdaBody(qi("x"))), List(num("1"))),
      "new acme.Loan(amount = 1) as l" -> ObjectCons(QualifiedIdentifier("acme", Seq("Loan")), List("amount" -> num("1")), Some("l")),
      "Dict(\"a\" -> 1)" -> DictCons(List(StringLiteral("a") -> num("1"))),
      "Set(Some(1), None, (1, true))" -> SetCons(List(SomeCons(num("1")), NoneLiteral(), TupleExp(List(num("1"), BooleanLiteral(true))))),
      "collect { yield 1 when a yield 2 when not b }" -> CollectExp(List(YieldElementWhen(qi("a"), num("1")), YieldElementWhen(Prefixed(Not, qi("b")), num("2")))),
      "-x * 2 when c" -> ConditionedVal(qi("c"), BinExp(Prefixed(Minus, qi("x")), Mul, num("2"))),
      "x is not a acme.Person or x is one of (1, 2)" -> BinExp(
        Prefixed(Not, BinExp(qi("x"), IsAOp, PrefixedNameWithPos(PrefixedName(Seq("acme"), "Person")))), OrOp, IsOneOf(qi("x"), false, List(num("1"), num("2")))),
      "x.y is absent && d contains key k || s contains one of (1) and s is less than or equal to 3" -> BinExp(
        BinExp(PresenceCheck(QualifiedNavigation("x", Seq("y")), false), AndOp, DictContainsKey(qi("d"), qi("k"))), OrOp,
        BinExp(ContainsOneOf(qi("s"), List(num("1"))), AndOp, BinExp(qi("s"), LtEq, num("3")))),
      "if c then 1" -> ConditionedVal(qi("c"), num("1")),
      "for x: Integer in xs, y <- ys yield x -> y" -> ForComprehension(List(Binding("x", Some(tn("Integer")), qi("xs"), None), Binding("y", None, qi("ys"), None)), PairExp(qi("x"), qi("y"))),
      "p match { case (1, Some(q: acme.Loan)) => a case #High => b }" -> PatternMatchExp(qi("p"), List(
        TupleCase(List(LiteralCase(num("1"), qi("a")), SomeInstanceCase("q", Some(tn("acme.Loan")), None, qi("a")))),
        LiteralCase(EnumLiteral("High"), qi("b")))),
      "/* c */ f(x) // end" -> QualifiedIdWithArgs(QualifiedIdentifier("f", Nil), List(qi("x")))
    )
    // The source text is the assertion message, so a failure names its case.
    cases.foreach { case (s, e) => assertEquals(e, exp(s), s) }
  }

  @Test
  def typeNames(): Unit = {
    // The leading space moves the position to column 2. Nested tuple and collection types nest in
    // the order they are written.
    val TypeAnnotation(t, pos) = ok(LuegoParser.parseTypeName(" Dict[Text, List[(Integer, acme.Loan)]]", Some("f"), true))
    assertEquals(DictionaryTypeRef(tn("Text"), CollectionTypeRef("List", TupleTypeRef(List(tn("Integer"), tn("acme.Loan"))))), t)
    assertEquals(Some(Position(1, 2, Some("f"))), pos)
    // => groups to the right: the two-parameter function returns a function from A to Boolean.
    assertEquals(FunctionTypeRef(List(tn("Number"), tn("Number")), FunctionTypeRef(List(tn("A")), tn("Boolean"))),
      ok(LuegoParser.parseTypeName("(Number, Number) => A => Boolean", None, false)).tn)
    // The stray ] after a complete type is reported at its own column, 5.
    assertEquals(List((1, 5, "expected end of input but found ']'")), errors(LuegoParser.parseTypeName("List]", None, false)))
  }

  @Test
  def syntaxErrorsAreLocatedAndCollected(): Unit = {
    val body =
      """val a = 1
        |val b = a +
        |   * 2
        |val c = (a, )
        |a + b c""".stripMargin
    val r = LuegoParser.parseSource(body, Some("f.fun.yaml"), true)
    assertEquals(List(
      (3, 4, "expected an expression but found '*'"),
      (4, 13, "expected an expression but found ')'"),
      (5, 7, "expected end of input but found 'c'")), errors(r))
    // head is the first collected error, and it keeps the file name passed in.
    assertEquals(Some("f.fun.yaml"), r.asInstanceOf[ParseError].head.getPosition.fileLocation)

    // Inside a for statement's braces only statements are accepted; column 15 is where x + 1
    // starts.
    assertEquals(List((1, 15, "expected a statement but found an expression")), errors(LuegoParser.parseSource("for x in xs { x + 1 }\n2", None, false)))
    // A parenthesised expression on a new line is not read as a call on the result of the line
    // before.
    assertEquals(List((2, 1, "expected end of input but found '('")), errors(LuegoParser.parseSource("f(x)\n(y)", None, false)))
    assertEquals(List((1, 5, "unterminated string")), errors(LuegoParser.parseSource("1 + \"abc", None, false)))
    // A body holding only a comment ends at column 11, right after the 10 characters of "//
    // nothing".
    assertEquals(List((1, 11, "expected an expression but found end of input")), errors(LuegoParser.parseSource("// nothing", None, false)))

    val types =
      """package p
        |type A { 0+ items: Item }
        |enum E { X Y }
        |type B { 2 x: Text, y: Text = }
        |type C = Text""".stripMargin
    // Column 10 is where each bad multiplicity starts, after "type A { ". Enum values must be
    // separated by commas.
    assertEquals(List(
      (2, 10, "the multiplicity 0+ needs the singular name in parentheses, e.g. loans (loan)"),
      (3, 12, "expected ',' but found 'Y'"),
      (4, 10, "invalid multiplicity '2' (expected 0..1, 1, 0+ or 1+)")), errors(LuegoParser.parseTypeDeclarations(types, None, false)))
  }
}

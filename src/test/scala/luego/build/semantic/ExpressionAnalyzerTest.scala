/*
 * Type-checks expression source texts against a fixed typing context over a small acme package. It
 * compares the resulting types, the class and line:column of the first error, and for some texts
 * the values the interpreter computes. The package is built once per test instance through the
 * three DataModelBuilder passes, and two functions are then registered on it so calls to them can
 * be checked. The given ImportsDef and the context gamma reach every build call, so all cases
 * share one scope.
 */
package luego.build.semantic

import luego.build.*
import luego.funlibs.{LGListPackage, LGMathPackage, LGTextPackage}
import luego.runtime.execlogic
import luego.runtime.interpret.{LuegoInterpreter, NoContext, ParamRuntimeContext, SystemRuntimeContext, SystemVars}
import luego.runtime.results.Known
import luego.runtime.values.ValueReadUJson
import luego.types.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import scalaz.{Failure, Success}

/** Type checking of expressions given as source text, through LuegoBuildService as the build joins them. */
class ExpressionAnalyzerTest {

  /**
   * Person and Company extend Party, and a later case expects
   * AbstractEntityTypeCannotBeInstantiated for new Party. isAdult is computed from age, and scores
   * has the singular name score.
   */
  private val model =
    """package acme
      |enum Status { Open, Closed }
      |type Party {
      |  required name: Text
      |  0..1 nick: Text
      |  0+ scores (score): Integer
      |  age: Integer
      |  isAdult: Boolean = this.age >= 18
      |}
      |type Person extends Party {
      |  0..1 boss: Party
      |  status: Status
      |}
      |type Company extends Party {
      |  1+ staff (member): Person
      |}
      |""".stripMargin

  /**
   * One model is shared by the build passes, by the JSON reader and by the interpreter in
   * typedBodiesRun.
   */
  private val dm = new DataModel
  private val acme: LuegoPackage = {
    // getOrElse(fail(...)) turns a parse failure into a test failure during construction.
    val tpd = DataModelBuilder.parseTypePackage("acme", model, None, true).getOrElse(fail("model does not parse"))
    // andThen runs a pass only when the one before it succeeded, and hands it the model that pass
    // returned.
    val built = DataModelBuilder.buildPass1(dm, List(tpd)).andThen(DataModelBuilder.buildPass2(_, List(tpd)))
      .andThen(DataModelBuilder.buildPass3(_, List(tpd)))
    assertTrue(built.isSuccess, built.toString)
    val pack = dm.getTypePackage("acme").get
    // risk takes an Integer x and gives a Double, so risk(n) types as Double. twice returns
    // Ref("x") typed Integer, so twice(3) is Integer.
    pack.registerFunction(DMAsFunction(pack, "risk", "out", List(("x", None, IntType)), DoubleType))
    pack.registerFunction(DecisionAsFunction(pack, "twice", List(("x", IntType)), IntType, execlogic.Ref("x")))
    pack
  }
  private def objType(n: String) = acme.getObjectType(n).get
  private val status = acme.getEnumeratedType("Status").get

  /**
   * Taken implicitly by each build call: every name of acme and of the math, list and text
   * libraries.
   */
  private given ImportsDef = ImportsDef((acme, "*"), (LGMathPackage.mathPack, "*"), (LGListPackage.listPack, "*"), (LGTextPackage.textPack, "*"))

  /**
   * Free names of the test texts. p is a Person, while q and ps hold the parent Party, so matches
   * on q must narrow. o is optional, xs may be empty and ys is non-empty, and that decides whether
   * head or mean type-check.
   */
  private val gamma = TypeContext(Map(
    "p" -> objType("Person"), "q" -> objType("Party"), "ps" -> SeqType(objType("Party")),
    "n" -> IntType, "b" -> BooleanType, "s" -> TextType, "st" -> status, "o" -> OptionType(IntType),
    "xs" -> SeqType(IntType), "ys" -> NESeqType(DoubleType), "d" -> DictType(TextType, IntType), "t" -> TupleType(IntType, TextType)))

  /**
   * The file argument is None. On success a triple comes back whose first part is the execlogic
   * tree and whose third part is the type. On failure it is a non-empty list of errors.
   */
  private def build(src: String) = LuegoBuildService.buildExpressionWithType(src, gamma, None)

  /** Checks the type of each source text; each one is type-checked, transformed and optimized. */
  private def types(cases: (String, LGType)*): Unit =
    // Each mismatch or failure names its source text, so one case can be found among many.
    for ((src, expected) <- cases) build(src) match {
      case Success((_, _, t)) => assertEquals(expected, t, src)
      case Failure(e) => fail(s"$src: ${e.list.toList.mkString("; ")}")
    }

  /** Checks the class and the position (line:column) of the first error of each source text. */
  private def errors(cases: (String, Class[?], String)*): Unit =
    // Only the head of the error list is compared, and later errors from the same text are
    // ignored.
    for ((src, cls, pos) <- cases) build(src) match {
      case Failure(e) =>
        val err = e.head
        assertEquals(cls, err.getClass, s"$src: $err")
        // An error without a position prints as "-". For 1 + 2 * b the position 1:5 is where 2 * b
        // starts, not the whole sum.
        assertEquals(pos, err.positionOpt.fold("-")(p => s"${p.line}:${p.column}"), src)
      case Success(r) => fail(s"$src should not type-check: $r")
    }

  /**
   * Mixed numbers widen to the wider type: 1 + 2.5 and an if with branches 1 and 2.5 are both
   * Double. A match mixing 1L and 2 gives the general NumericType. A when gives an Option, None is
   * an Option of Nothing, and ??? is Nothing.
   */
  @Test
  def literalsArithmeticAndLogic(): Unit = types(
    "1 + 2 * 3" -> IntType,
    "1 + 2.5" -> DoubleType,
    "10000000000 - 1L" -> LongType,
    "BigInt(\"123456789012345678901\") + 1" -> BigIntType,
    "\"a\" + s" -> TextType,
    "-n" -> IntType,
    "n > 3 and not b or s == \"x\"" -> BooleanType,
    "st == \"Closed\"" -> BooleanType,
    "o ?? 0" -> IntType,
    "if b then 1 else 2.5" -> DoubleType,
    "(n match { case 1 => 1L case _ => 2 }) + 1" -> NumericType,
    "3 when b" -> OptionType(IntType),
    "Some(3)" -> OptionType(IntType),
    "None" -> OptionType(NothingType),
    "Date(2024, 2, 29)" -> LocalDateType,
    "DateTime(2024, 2, 29, 10, 0, 0)" -> LocalDateTimeType,
    "???" -> NothingType)

  /**
   * st == "Closed" compares an enum with a text, and #Open writes an enum literal inside a
   * membership test.
   */
  @Test
  def conditionsIntervalsAndMembership(): Unit = types(
    "all the following are true { | b | n > 1 }" -> BooleanType,
    "none of the following are true { | b | n > 1 }" -> BooleanType,
    "at least 1 of the following are true { | b | n > 1 | s == \"a\" }" -> BooleanType,
    "at most 1 of the following are true { | b | n > 1 }" -> BooleanType,
    "p.age in [18, 65)" -> BooleanType,
    "n is one of (1, 2, 3)" -> BooleanType,
    "st is not one of (#Open)" -> BooleanType,
    "xs contains 3" -> BooleanType,
    "xs contains one of (3, 4)" -> BooleanType,
    "d contains key \"a\"" -> BooleanType,
    "d[\"a\"]" -> IntType,
    "q is a Person" -> BooleanType,
    "p.nick is present" -> BooleanType)

  /**
   * Postfix members depend on whether the collection may be empty. head and mean are allowed on
   * ys, which is non-empty, while xs only has lastOption and meanOption. Flattening non-empty
   * lists of non-empty lists stays non-empty, and ?. over the optional boss keeps the result
   * optional.
   */
  @Test
  def namesNavigationAndPostfixMembers(): Unit = types(
    "p.name" -> TextType,
    "p.nick" -> OptionType(TextType),
    "p.isAdult" -> BooleanType,
    "p.boss?.name" -> OptionType(TextType),
    "p.status == #Closed" -> BooleanType,
    "Status.Open" -> status,
    "$language" -> TextType,
    "p.scores.size" -> IntType,
    "p.scores.sum" -> IntType,
    "p.scores.isEmpty" -> BooleanType,
    "ys.mean" -> DoubleType,
    "xs.meanOption" -> OptionType(DoubleType),
    "ys.head" -> DoubleType,
    "xs.lastOption" -> OptionType(IntType),
    "[3, 1].reverse.head" -> IntType,
    "t._2" -> TextType,
    "(1, \"a\")._1" -> IntType,
    "d.keys" -> SetType(TextType),
    "d.values" -> SeqType(IntType),
    "n.str + s" -> TextType,
    "s.length" -> IntType,
    "xs.zipWithIndex" -> SeqType(TupleType(IntType, IntType)),
    "[[1], [2]].flatten" -> NESeqType(IntType),
    "xs.toSet" -> SetType(IntType),
    "[(1, \"a\")].toDict" -> DictType(IntType, TextType))

  /**
   * A list literal takes the widest element type, so [1, 2.5] is a list of Double and [p, q] a
   * list of Party. [] is a list of Nothing, and a range literal may be empty, so it is a plain
   * list.
   */
  @Test
  def collectionLiterals(): Unit = types(
    "[1, 2.5]" -> NESeqType(DoubleType),
    "[]" -> SeqType(NothingType),
    "[1, 2, 3].sum" -> IntType,
    "Set(1, 2)" -> NESetType(IntType),
    "[p, q]" -> NESeqType(objType("Party")),
    "Dict(\"a\" -> 1)" -> DictType(TextType, IntType),
    "[1 to 10 by 2]" -> SeqType(IntType),
    "(1, \"a\", b)" -> TupleType(IntType, TextType, BooleanType))

  /**
   * A block has the type of its last expression. The statements before it only have to type-check.
   * A declared List[Integer] lets the empty literal be assigned.
   */
  @Test
  def blocksAndStatements(): Unit = types(
    "{ val a = 2; var c = a; c = c + 1; c * 3 }" -> IntType,
    "{ val l: List[Integer] = []; l }" -> SeqType(IntType),
    "{ val s: Set[Integer] = Set(1); val g: Dict[Integer, List[Integer]] = xs.groupBy(x => x % 2); s.size + g.size }" -> IntType,
    "{ let f(x: Integer) = x + 1; f(2) }" -> IntType,
    "{ assert n > 1; log n; n }" -> IntType,
    "{ while n > 1 max 10 { log n }; 1 }" -> IntType,
    "{ for x in xs, y in ys { log x + y }; 1 }" -> IntType,
    "{ match st { case \"Open\" => log 1 case #Closed => do nothing }; 2 }" -> IntType,
    "{ match o { case Some(v) => log v case None => log 0 }; 2 }" -> IntType,
    "{ { val z = 1; log z }; 2 }" -> IntType,
    "{ need p.name; p.age = 3; p.age }" -> IntType)

  /**
   * flatMap on ys stays non-empty, while filter-like operations may empty a list and give a plain
   * list. groupBy gives non-empty groups. Lambdas on a Dict take key and value as two parameters.
   * Filtering ps with a Person-typed parameter gives a list of Person.
   */
  @Test
  def higherOrderOperators(): Unit = types(
    "xs.map(x => x * 2.0)" -> SeqType(DoubleType),
    "ys.flatMap(y => [y, y])" -> NESeqType(DoubleType),
    "ps.filter((x: Person) => x.status == #Open)" -> SeqType(objType("Person")),
    "xs.filterNot(x => x > 1)" -> SeqType(IntType),
    "xs.count(x => x > 1)" -> IntType,
    "xs.exists(x => x > 1)" -> BooleanType,
    "xs.forAll(x => x > 1)" -> BooleanType,
    "xs.sortWith((a, c) => a < c)" -> SeqType(IntType),
    "ys.reduceLeft((a, c) => a + c)" -> DoubleType,
    "xs.reduceLeftOption((a, c) => a + c)" -> OptionType(IntType),
    "xs.takeWhile(x => x < 3)" -> SeqType(IntType),
    "xs.dropWhile(x => x < 3)" -> SeqType(IntType),
    "xs.find(x => x > 1)" -> OptionType(IntType),
    "xs.groupBy(x => x % 2)" -> DictType(IntType, NESeqType(IntType)),
    "xs.partition(x => x > 2)" -> TupleType(SeqType(IntType), SeqType(IntType)),
    "d.map((k, v) => (k, v + 1))" -> DictType(TextType, IntType),
    "d.filter((k, v) => v > 1)" -> DictType(TextType, IntType),
    "o.map(x => x + 1)" -> OptionType(IntType),
    "{ let f(x: Integer) = x > 1; xs.filter(f) }" -> SeqType(IntType))

  /**
   * A fold takes the type of its start value widened by its body: with start 0 and acc + x * 1.5
   * it is Double. A for without yield keeps the type of ys, and a where clause can empty a
   * comprehension.
   */
  @Test
  def foldsComprehensionsAndLambdas(): Unit = {
    types(
      "xs.fold(0)((acc, x) => acc + x)" -> IntType,
      "xs.foldLeft(0)((acc, x) => acc + x * 1.5)" -> DoubleType,
      "xs.fold([])((acc, x) => [x])" -> SeqType(IntType),
      "xs.scanLeft(0)((acc, x) => acc + x)" -> NESeqType(IntType),
      "o.fold(0)(x => x + 1)" -> IntType,
      "for x in xs, y in ys yield x + y" -> SeqType(DoubleType),
      "for x in ps, y in x.scores where y > 1 yield y" -> SeqType(IntType),
      "for x in ys" -> NESeqType(DoubleType),
      "collect { yield 1 when b yield 2 when n > 1 }" -> SeqType(IntType),
      "((x: Integer, y: Integer) => x + y)(n, 2)" -> IntType,
      "(x: Integer) => x + n" -> FunctionType(List(IntType), IntType))
    // the lambda captures the outer names its body reads, also through a block and a HOF
    build("(x: Integer) => { val k = n; xs.map(y => y + k + x) }") match {
      // captured lists the outer names the lambda reads, n through the val and xs through map. x,
      // k and y are bound inside, so they are left out. Sorting makes the check independent of
      // capture order.
      case Success((execlogic.Lambda(_, captured, _), _, _)) => assertEquals(List("n", "xs"), captured.sorted)
      case other => fail(other.toString)
    }
  }

  /**
   * max(1, 2.5) widens like arithmetic, and reverse accepts both a list and a text. The match on q
   * covers both subtypes, Person and Company; a later case with Person alone expects
   * PatternMatchingGap.
   */
  @Test
  def callsObjectsAndPatternMatching(): Unit = types(
    "sqrt(2)" -> DoubleType,
    "max(1, 2.5)" -> DoubleType,
    "abs(-3)" -> IntType,
    "reverse(xs)" -> SeqType(IntType),
    "reverse(s)" -> TextType,
    "ArrayFill3(2, 2, 2, 1)" -> NESeqType(NESeqType(NESeqType(IntType))),
    "risk(n)" -> DoubleType,
    "twice(3)" -> IntType,
    "new Person(name = \"x\", age = 3, status = #Open)" -> objType("Person"),
    "q match { case x: Person => 1 case y: Company => 2 }" -> IntType,
    "p match { case x where x.age > 3 => x.age case _ => 0 }" -> IntType,
    "n match { case 1 => \"one\" case _ => \"other\" }" -> TextType,
    "o match { case Some(x) => x case None => 0 }" -> IntType)

  /**
   * Some errors point at the part at fault: 1:4 is the if condition, 1:9 the while condition, 1:11
   * the start of the lambda given to filter, and 1:7 the literal "Nope". Most others sit at 1:1,
   * including n + "a" spread over two lines.
   */
  @Test
  def faultsReportTheirClassAndPosition(): Unit = errors(
    ("x + 1", classOf[UnknownVariable], "1:1"),
    ("n +\n  \"a\"", classOf[WrongTypesPassedToBinaryExp], "1:1"),
    ("1 + 2 * b", classOf[WrongTypesPassedToBinaryExp], "1:5"),
    ("not n", classOf[WrongTypePassedToUnaryOp], "1:1"),
    ("sqrt(1, 2)", classOf[FunctionAppWrongNumArguments], "1:1"),
    ("xs.map((a, c) => a)", classOf[FunctionAppWrongNumArguments], "1:1"),
    ("sqrt(\"a\")", classOf[FunctionAppWrongArgument], "1:1"),
    ("foo(1)", classOf[FunctionNotFound], "1:1"),
    ("if n then 1 else 2", classOf[WrongTypeForCondition], "1:4"),
    ("{ while n max 3 { log n }; 1 }", classOf[WrongTypeForCondition], "1:9"),
    ("xs.filter(x => x)", classOf[WrongTypeForCondition], "1:11"),
    ("all the following are true { | b | n }", classOf[WrongTypeSubexpressions], "1:1"),
    ("s == 1", classOf[NoEqualityBetweenTypesPassedToBinaryExp], "1:1"),
    ("b < s", classOf[NoOrderBetweenTypesPassedToBinaryExp], "1:1"),
    ("st == \"Nope\"", classOf[InvalidEnumLiteralValue], "1:7"),
    ("n ?? 1", classOf[LeftTypeOfCoalescingOpNotAnOption], "1:1"),
    ("p.nope", classOf[MemberNotFound], "1:1"),
    ("p.boss.name", classOf[DotNavigationOnOptionalMember], "1:1"),
    ("p is age", classOf[PostfixMemberNotBoolean], "1:1"),
    ("xs.head", classOf[OperationRequiresNECollection], "1:1"),
    ("n.size", classOf[OperationRequiresCollection], "1:1"),
    ("s.sum", classOf[OperationRequiresCollection], "1:1"),
    ("t._3", classOf[OperationRequiresLargerTuple], "1:1"),
    ("n.map(x => x)", classOf[LeftSideRequirementError], "1:1"),
    ("{ val a = 1; val a = 2; a }", classOf[RepeatedVarNameInSameScope], "1:1"),
    ("{ var a: Text = 1; a }", classOf[GenericSemanticErrOnChunk], "1:3"),
    ("x => x", classOf[TypesRequiredForLambdaParams], "1:1"),
    ("Date(2024, 2, 30)", classOf[InvalidDate], "1:1"),
    ("[1 to 5 by -1]", classOf[InvalidRange], "1:1"),
    ("(1, 2, 3, 4, 5, 6, 7, 8)", classOf[TupleWrongNumArguments], "1:1"),
    ("new Person(age = 3)", classOf[RequiredConstructorParamMissing], "1:1"),
    ("new Party(name = \"a\")", classOf[AbstractEntityTypeCannotBeInstantiated], "1:1"),
    ("q match { case x: Person => 1 }", classOf[PatternMatchingGap], "1:1"),
    ("xs.distinctBy(x => x)", classOf[ExpressionTypeNotSupported], "1:1"))

  /**
   * Builds each text with buildExpression and runs it with n = 3 and with p and q both bound to
   * the Person read from JSON. Arrays become Seqs so they compare by content.
   */
  @Test
  def typedBodiesRun(): Unit = {
    given sys: SystemRuntimeContext = SystemRuntimeContext(SystemVars("en"))
    // The optional boss is written as a one-element list holding Bob.
    val ann = ValueReadUJson(dm).readInputsFromString(
      """{"p": {"LGType_": "acme.Person", "name": "Ann", "age": 20,
        |       "boss": [{"LGType_": "acme.Person", "name": "Bob", "age": 50}]}}""".stripMargin,
      Seq("p" -> objType("Person"))) match {
      case Right(Seq((_, v))) => v
      case Left(e) => fail(e.mkString)
    }
    def run(src: String): Any = LuegoBuildService.buildExpression(src, gamma, None) match {
      case Success(ir) =>
        // The runtime context binds only n, p and q, so the texts run here read no other name of
        // gamma.
        new LuegoInterpreter(NoContext, dm, null).evaluate(ir)(using ParamRuntimeContext(sys, "n" -> 3, "p" -> ann, "q" -> ann)) match {
          case Known(a: Array[?]) => a.toSeq
          case Known(v) => v
          case other => fail(s"$src: $other")
        }
      case Failure(e) => fail(s"$src: ${e.list.toList.mkString("; ")}")
    }
    assertEquals("big", run("{ val ys = [1, 2, 3]; val total = ys.map(x => x * 2).sum; if total > 5 then \"big\" else \"small\" }"))
    assertEquals("a", run("(1, \"a\")._2"))
    assertEquals(5, run("{ let f(x: Integer) = x + n; f(2) }"))
    // a library function writes nothing on the script's output
    val out = new java.io.ByteArrayOutputStream()
    // Console.withOut captures anything printed while matches runs, and the empty capture shows
    // nothing was written.
    assertEquals(true, Console.withOut(out)(run("matches(\"ab1\", \"[a-z]+[0-9]\")")))
    assertEquals("", out.toString)
    // The loop adds 1, 2 and 3 to give 6, and the inner block doubles it to 12. An assignment
    // inside an inner block changes the outer var.
    assertEquals(12, run("{ var a = 0; for x in [1, 2, 3] { a = a + x }; { a = a * 2 }; a }"))
    // a function captures the outer names read in the statements of its body, here in a loop
    assertEquals(8, run("{ let f(x: Integer) = { var a = 0; for y in [1, 2] { val k = n; a = a + k }; a + x }; f(2) }"))
    // The result is the Double 2.5; the Int argument was widened.
    assertEquals(2.5, run("max(1, 2.5)"))
    // 3 matches no literal, so the binding case x runs and x.str gives "3".
    assertEquals("3", run("n match { case 1 => \"one\" case x => x.str }"))
    // x is the outer loop: x = 1 pairs with 10 and 20 before x = 2 does, giving 11, 21, 12, 22.
    assertEquals(Seq(11, 21, 12, 22), run("for x in [1, 2], y in [10, 20] yield x + y"))
    // 0 + 1.5 + 3 + 4.5 = 9.0. The sum is a Double because the body multiplies by 1.5.
    assertEquals(9.0, run("[1, 2, 3].fold(0)((acc, x) => acc + x * 1.5)"))
    // Ann's boss is Bob, so ?. gives Some of his name.
    assertEquals(Some("Bob"), run("p.boss?.name"))
    // Ann is 20, so the guard age > 30 fails and the next Person case returns her name. Cases are
    // tried in order.
    assertEquals("Ann", run("q match { case x: Person where x.age > 30 => \"old\" case y: Person => y.name case c: Company => \"c\" }"))
  }
}

/*
 * Evaluates hand-built expressions with LuegoInterpreter and checks the Result: Known values,
 * missing data as MissingGroup, and the exception kinds. The fields build one shared DataModel
 * with package test, holding the Color enum, the Person entity with a relationship to itself, and
 * the Point struct. Tests add members and predicates to these types as they run, so a later test
 * can see changes made by an earlier one. Inputs are read from JSON by ValueReadUJson and bound by
 * name through ParamRuntimeContext. The last two tests run a decision model in memory through
 * LazyContext, and from binary files through LuegoRunner.
 */
package luego.runtime.interpret

import java.time.LocalDate

import luego.enums.Operators.*
import luego.funlibs.{LGListPackage, LGTextPackage}
import luego.runtime.execlogic.*
import luego.runtime.results.*
import luego.runtime.values.*
import luego.types.*
import luego.types.Members.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import luego.runtime.application.{LuegoRunner, RTDecisionModel, RTDecisionModelInfo, RTFunctionInfo}

class LuegoInterpreterTest {

  private val dm = new DataModel()
  private val pack = dm.newTypePackage("test")
  private val color = pack.newEnumType("Color", "red", "green", "blue")
  private val person = EntityType(pack, "Person")
  private val point = pack.newStructType("Point")
  // Person is made with its constructor and then added to the package, while color and point are
  // created by the package itself.
  pack.addEntityType(person)
  person.addAttribute("name", TextType)
  person.addAttribute("age", IntType)
  // Many("fav") makes a list-valued attribute whose singular name is fav.
  person.addAttribute("favs", color, Many("fav"))
  // The spouse is optional and owned (Has), so a spouse read from input lives at path p.spouse[0].
  person.addRelationship("spouse", Has, ZeroOrOne, person)
  point.addAttribute("x", IntType)
  point.addAttribute("y", IntType)

  /**
   * SysVar("$language") reads back this "en".
   */
  private given src: SystemRuntimeContext = SystemRuntimeContext(SystemVars("en"))

  /**
   * Runs with no lazy node context and a null runtime path. The params bind names that Ref looks
   * up.
   */
  private def ev(e: Exp, params: (String, Any)*): Result[Any] =
    new LuegoInterpreter(NoContext, dm, null).evaluate(e)(using ParamRuntimeContext(src, params*))

  /** The value of a known result, arrays as Seqs. */
  private def value(r: Result[Any]): Any = r match {
    case Known(a: Array[?]) => a.toSeq
    case Known(v) => v
    case other => fail(s"not known: $other")
  }

  /**
   * Reads a fresh person on each call: name, favs and a spouse, but no age on either, so the ages
   * are the missing data these tests rely on. A read error fails the test.
   */
  private def p: ObjectVal = ValueReadUJson(dm).readInputsFromString(
    """{"p": {"LGType_": "test.Person", "name": "Ann", "favs": ["red", "blue"],
      |       "spouse": [{"LGType_": "test.Person", "name": "Bob"}]}}""".stripMargin,
    Seq("p" -> person)) match {
    case Right(Seq((_, ann: ObjectVal))) => ann
    case Left(errs) => fail(errs.mkString(", "))
  }

  private def nav(elems: (String, LGType)*) = Nav(Ref("p"), elems.toList)
  // the spouse's age, or 0 without a spouse
  private val spouseAge = FoldOptL(nav("spouse" -> OptionType(person)), ILit(0), "s", Nav(Ref("s"), List("age" -> IntType)))
  /**
   * The MissingElt expected for the age attribute of a Person at the given path.
   */
  private def missingAge(target: String) = MissingElt(target, person, "age", IntType, "attribute")

  @Test def coreExpressions(): Unit = {
    // Int operands give an Int: 3 + 8 / 2 = 7.
    assertEquals(Known(7), ev(BinAr(ILit(3), Add, BinAr(ILit(8), Div, ILit(2)))))
    assertEquals(Known(BigDecimal("1.5")), ev(BinAr(BDLit("1"), Add, DLit(0.5))))
    // Int overflow does not wrap around; it ends as an EvalNativeException.
    assertTrue(ev(BinAr(ILit(Int.MaxValue), Add, ILit(1))).isInstanceOf[EvalNativeException])
    assertEquals(Known(true), ev(NComp(ILit(2), Lt, DLit(2.5))))
    // The text is converted to the enum and compared by declaration order: red (index 0) is less
    // than blue (index 2).
    assertEquals(Known(true), ev(EnumComp(color, SLit("red"), Lt, EnumLit(EnumVal(color, 2)))))
    assertEquals(Known(true), ev(Eq(EnumLit(EnumVal(color, 0)), SLit("red"))))
    assertEquals(Known(true), ev(DComp(DateLit(2024, 1, 31), Gt, DateLit(2023, 12, 1))))
    // An impossible date fails at evaluation, not when the node is built.
    assertTrue(ev(DateLit(2023, 2, 30)).isInstanceOf[EvalNativeException])
    assertEquals(Known("ab3 red"), ev(Concat(List(SLit("ab"), ToStr(ILit(3)), SLit(" "), ToStr(EnumLit(EnumVal(color, 0)))))))
    assertEquals(Known(3L), ev(Convert(ILit(3), IntType, LongType)))
    assertEquals(Known(EnumVal(color, 1)), ev(Convert(SLit("green"), TextType, color)))
    assertEquals(Known("en"), ev(SysVar("$language")))
    assertEquals(Known(2), ev(Ref("x"), "x" -> 2))
    // An unbound name gives EvalCustomException instead of throwing.
    assertTrue(ev(Ref("nowhere")).isInstanceOf[EvalCustomException])
    // options, conditionals, tuples (TupProj counts from 1)
    assertEquals(Known(5), ev(Coalescing(NoneE, ILit(5))))
    // The right side of ?? and of OptVal is evaluated only when needed; otherwise the
    // RaiseException would be the result.
    assertEquals(Known(4), ev(Coalescing(SomeE(ILit(4)), RaiseException(SLit("not needed"), None))))
    assertEquals(Known(None), ev(OptVal(BLit(false), RaiseException(SLit("not needed"), None))))
    assertEquals(Known(11), ev(FoldOptL(SomeE(ILit(10)), ILit(0), "v", BinAr(Ref("v"), Add, ILit(1)))))
    assertEquals(Known("b"), ev(IfThenElse(Not(BLit(true)), RaiseException(SLit("no"), None), SLit("b"))))
    assertEquals(Known("two"), ev(Conditional(List(ConditionalLine(BLit(false), SLit("one")), OtherwiseLine(SLit("two"))))))
    assertEquals(Known("x"), ev(TupProj(Tup(List(SLit("x"), ILit(1))), 1, TextType)))
    // The optional second expression becomes the exception's detail.
    assertEquals(EvalCustomException("boom", Some("why")), ev(RaiseException(SLit("boom"), Some(SLit("why")))))
  }

  @Test def missingObjectMembersAndTheirPropagation(): Unit = {
    val ann = p
    // a list of enum values read from JSON is kept (it used to vanish in HasType)
    assertEquals(List(EnumVal(color, 0), EnumVal(color, 2)), value(ev(nav("favs" -> SeqType(color)), "p" -> ann)))
    // an absent member names the path of its object, its type, the member and the member's type
    assertEquals(MissingGroup(missingAge("p.spouse[0]")), ev(spouseAge, "p" -> ann))
    // strict operators merge the missing data of their operands
    val both = ev(BinAr(nav("age" -> IntType), Add, spouseAge), "p" -> ann)
    // Both paths are reported, in operand order: the input's own age first, then the spouse's.
    assertEquals(MissingGroup(List(missingAge("p"), missingAge("p.spouse[0]"))), both)
    // an exception wins over missing data
    assertTrue(ev(BinAr(spouseAge, Add, BinAr(ILit(1), Div, ILit(0))), "p" -> ann).isInstanceOf[EvalNativeException])
    // a present-check asks for nothing
    assertEquals(Known(false), ev(Present(spouseAge, true), "p" -> ann))
    // The spouse's age is unknown, so Present is false; the name is in the input, so Present is
    // true.
    assertEquals(Known(true), ev(Present(nav("name" -> TextType), true), "p" -> ann))
    // lazy connectives ask only for what decides them
    val annIsZed = Eq(nav("name" -> TextType), SLit("Zed"))
    val spouseIsAdult = NComp(spouseAge, GtEq, ILit(18))
    // And stops at a false operand even after a missing one. With the name check negated the
    // result is true, so only the missing operand could decide, and it is reported.
    assertEquals(Known(false), ev(And(List(spouseIsAdult, annIsZed)), "p" -> ann))
    assertEquals(MissingGroup(missingAge("p.spouse[0]")), ev(And(List(spouseIsAdult, Not(annIsZed))), "p" -> ann))
    // AtLeast(1) is reached by one true part despite a missing one. AtLeast(2) of two becomes
    // impossible once one part is false. With one false part and one missing part, AtLeast(1)
    // depends on the missing part. AtLeast(0) holds without evaluating anything.
    assertEquals(Known(true), ev(AtLeast(ILit(1), true, List(spouseIsAdult, Not(annIsZed))), "p" -> ann))
    assertEquals(Known(false), ev(AtLeast(ILit(2), true, List(annIsZed, spouseIsAdult)), "p" -> ann))
    assertEquals(MissingGroup(missingAge("p.spouse[0]")), ev(AtLeast(ILit(1), true, List(annIsZed, spouseIsAdult)), "p" -> ann))
    assertEquals(Known(true), ev(AtLeast(ILit(0), true, List(RaiseException(SLit("not needed"), None)))))
    // The spouse object is taken out of the read entity so it can be bound separately, as s.
    val bob = ann.asInstanceOf[EntityVal].getRelationship("spouse").get.asInstanceOf[Option[Any]].get
    // Navigation on x, typed by member name: age is Integer and every other member is Text.
    val x = (name: String) => Nav(Ref("x"), List(name -> (if (name == "age") IntType else TextType)))
    // Bob's age is unknown, but Ann's name already makes the ForAll false
    assertEquals(Known(false), ev(ForAll(Coll(person, List(Ref("s"), Ref("p"))), "x", person,
      And(List(Eq(x("name"), SLit("Bob")), NComp(x("age"), GtEq, ILit(18))))), "p" -> ann, "s" -> bob))
    // ?? on missing data stays missing: missing means unknown, not absent
    assertEquals(MissingGroup(missingAge("p.spouse[0]")), ev(Coalescing(SomeE(spouseAge), ILit(0)), "p" -> ann))
    // collections merge the missing data of all elements
    assertEquals(MissingGroup(List(missingAge("p"), missingAge("p.spouse[0]"))),
      ev(FunctorMap(Coll(person, List(Ref("p"), Ref("s"))), "x", x("age"), SeqType(IntType)), "p" -> ann, "s" -> bob))
  }

  @Test def collections(): Unit = {
    // Int elements are stored as Array[Int], as the next assertion checks.
    val ints = Coll(IntType, List(ILit(3), ILit(1), ILit(2)))
    assertEquals(Seq(3, 1, 2), value(ev(ints)))
    assertTrue(ev(ints).asInstanceOf[Known[Any]].value.isInstanceOf[Array[Int]])
    assertEquals(Seq(6.0, 2.0, 4.0), value(ev(FunctorMap(ints, "i", BinAr(Ref("i"), Mul, DLit(2.0)), SeqType(DoubleType)))))
    assertEquals(Seq(1, 2, 3), value(ev(SortWith(ints, "a", "b", NComp(Ref("a"), Lt, Ref("b"))))))
    assertEquals(Seq(3, 2), value(ev(Filter(ints, "i", None, NComp(Ref("i"), Gt, ILit(1))))))
    assertEquals(Known(6), ev(Sum(IntType, ints)))
    // The mean of Int values is a Double: (3 + 1 + 2) / 3 = 2.0.
    assertEquals(Known(2.0), ev(Mean(IntType, ints)))
    assertEquals(Known(Some(2)), ev(Find(ints, "i", None, Eq(BinAr(Ref("i"), Rem, ILit(2)), ILit(0)))))
    // The true flag makes the end inclusive: 0 to 4 by 2 gives 0, 2, 4.
    assertEquals(Seq(0, 2, 4), value(ev(RangeCons(ILit(0), ILit(4), Some(ILit(2)), true))))
    // Indices start at the given 1, in element order.
    assertEquals(Known(List((3, 1), (1, 2), (2, 3))), ev(ZipWithIndex(ints, 1)))
    // 10 + 3 + 1 + 2 = 16. ScanL keeps the start and each running total: 0, 3, 4, 6.
    assertEquals(Known(16), ev(FoldL(ints, ILit(10), "acc", "i", BinAr(Ref("acc"), Add, Ref("i")))))
    assertEquals(Seq(0, 3, 4, 6), value(ev(ScanL(ints, ILit(0), "acc", "i", BinAr(Ref("acc"), Add, Ref("i"))))))
    assertEquals(Known(Map(true -> List("ab", "cd"), false -> List("e"))),
      ev(GroupBy(Coll(TextType, List(SLit("ab"), SLit("e"), SLit("cd"))), "s", NComp(SLen(Ref("s")), Gt, ILit(1)))))
    // The optional last expression filters before mapping: 2 is dropped, and 3 and 1 are each
    // repeated.
    assertEquals(Seq(3, 3, 1, 1), value(ev(FlatMap(ints, "i", Coll(IntType, List(Ref("i"), Ref("i"))), SeqType(IntType),
      Some(Not(Eq(Ref("i"), ILit(2))))))))
    val dict = Dict(TextType, List(SLit("a") -> ILit(1), SLit("b") -> ILit(2)))
    assertEquals(Known(2), ev(DictLookup(dict, SLit("b"))))
    // A missing key gives EvalCustomException, not None.
    assertTrue(ev(DictLookup(dict, SLit("z"))).isInstanceOf[EvalCustomException])
    assertEquals(Known(Set("a", "b")), ev(DictPart(luego.enums.conversions.DictKeys, dict)))
    assertEquals(Known(true), ev(CollContains(Coll(color, List(EnumLit(EnumVal(color, 1)))), SLit("green"))))
    // Indices 0 to 1, end included, give red and green.
    assertEquals(Known(List(EnumVal(color, 0), EnumVal(color, 1))), ev(ERangeCons(color, 0, 1, true)))
    // a list of options flattens to a list
    assertEquals(Known(List("car")), ev(Flatten(Coll(OptionType(TextType), List(SomeE(SLit("car")), NoneE)))))
  }

  @Test def blocksStatementsAndPatternMatching(): Unit = {
    // inc(n, by) builds the assignment n = n + by.
    val inc = (n: String, by: Exp) => Assign(n, BinAr(Ref(n), Add, by))
    val sumTo4 = Block(List(Var("i", ILit(0)), Var("sum", ILit(0)),
      While(NComp(Ref("i"), Lt, ILit(4)), List(inc("i", ILit(1)), inc("sum", Ref("i"))), false, ILit(10))), Ref("sum"))
    // i runs from 1 to 4 and sum adds each new i: 1 + 2 + 3 + 4 = 10, within the limit of 10
    // rounds.
    assertEquals(Known(10), ev(sumTo4))
    // A loop that would go beyond its limit of 3 ends with EvalBoundedIterationException(3, 3).
    assertEquals(EvalBoundedIterationException(3, 3), ev(Block(List(While(BLit(true), Nil, false, ILit(3))), ILit(0))))
    val exact = Block(List(Var("i", ILit(0)), DoWhile(List(inc("i", ILit(1))), NComp(Ref("i"), Lt, ILit(2)), true, ILit(3))), Ref("i"))
    // The exactly flag requires all 3 rounds. The condition stops the loop after 2, so evaluation
    // fails with (2, 3).
    assertEquals(EvalBoundedIterationException(2, 3), ev(exact))
    // Assert carries its line, and the line appears in the message.
    assertEquals(EvalCustomException("Assertion failed at line 7"), ev(Block(List(Assert(BLit(false), 7)), ILit(1))))
    // a name bound to missing data is asked for only where it is used; Need asks up front
    val ann = p
    // Let binds lazily: missing data that is never used is not asked for, while missing data that
    // is used is.
    assertEquals(Known(1), ev(Block(List(Let("a", spouseAge)), ILit(1)), "p" -> ann))
    assertEquals(MissingGroup(missingAge("p.spouse[0]")), ev(Block(List(Let("a", spouseAge)), Ref("a")), "p" -> ann))
    assertEquals(MissingGroup(missingAge("p.spouse[0]")), ev(Block(List(Need(List(spouseAge))), ILit(1)), "p" -> ann))
    // for over the bindings the analyzer builds, assigning an outer variable
    val gen = List(List("a" -> 1, "b" -> 10), List("a" -> 2, "b" -> 20))
    // Each element of gen binds a and b: (1 + 10) + (2 + 20) = 33, added to the outer sum.
    assertEquals(Known(33), ev(Block(List(Var("sum", ILit(0)), ForStmt(Ref("gen"), List(inc("sum", BinAr(Ref("a"), Add, Ref("b")))))),
      Ref("sum")), "gen" -> gen))
    val m = PatternMatch(Ref("v"), List(CaseLit(ILit(1), SLit("one")),
      CaseType("n", IntType, SLit("big"), Some(NComp(Ref("n"), Gt, ILit(5)))),
      CaseSome("y", Ref("y"), None), CaseLit(NoneE, SLit("none"))))
    // Cases are tried in order. 1 hits the literal, 7 passes the guard n > 5, Some("z") binds y,
    // and None hits the NoneE literal. 3 fails the guard and matches nothing, so evaluation fails.
    assertEquals(List(Known("one"), Known("big"), Known("z"), Known("none"), EvalCustomException("no case matched")),
      List[Any](1, 7, Some("z"), None, 3).map(v => ev(m, "v" -> v)))
    val doMatch = Block(List(Var("r", SLit("")), PatternMatchDo(Ref("v"), List(
      CaseSomeTypeDo("t", TextType, None, List(Assign("r", Ref("t")))), LitCaseDo(NoneE, List(Assign("r", SLit("-"))))))), Ref("r"))
    assertEquals(List(Known("x"), Known("-")), List(Some("x"), None).map(v => ev(doMatch, "v" -> v)))
  }

  @Test def functions(): Unit = {
    // The second list names captured variables: k is taken from the block where f is bound, giving
    // 5 + 10 = 15.
    val addK = Lambda(List("x" -> IntType), List("k"), BinAr(Ref("x"), Add, Ref("k")))
    assertEquals(Known(15), ev(Block(List(Let("k", ILit(10)), Let("f", addK)), LambdaApp("f", List(ILit(5))))))
    // FoldFun folds with the function bound to f: 10 + 7 + 9 = 26.
    assertEquals(Known(26), ev(Block(List(Let("k", ILit(10)),
      Let("f", Lambda(List("a" -> IntType, "b" -> IntType), Nil, BinAr(Ref("a"), Add, Ref("b"))))),
      FoldFun(Coll(IntType, List(ILit(7), ILit(9))), Ref("k"), "f"))))
    val upper = LGTextPackage.textPack.getRegisteredFunction("upper").get.asInstanceOf[NativeFunctionDef]
    assertEquals(Known("AB"), ev(NativeFunApp(upper, List(SLit("ab")))))
    // a generic list function gets a List and gives back the representation of an Integer list
    val reverse = LGListPackage.listPack.getRegisteredFunction("reverse").get.asInstanceOf[NativeFunctionDef]
    val reversed = ev(NativeFunApp(reverse, List(Coll(IntType, List(ILit(1), ILit(2))))))
    assertEquals(Seq(2, 1), value(reversed))
    assertTrue(reversed.asInstanceOf[Known[Any]].value.isInstanceOf[Array[Int]])
    // a user function sees its own parameters only
    val twice = (body: Exp) => DecisionApp(DecisionAsFunction(pack, "twice", List("n" -> IntType), IntType, body),
      List("n" -> ILit(4)), body)
    // Only n is bound inside DecisionApp: 4 * 2 = 8. The outer z is unknown there.
    assertEquals(Known(8), ev(twice(BinAr(Ref("n"), Mul, ILit(2)))))
    assertEquals(EvalCustomException("Unknown identifier z"), ev(Block(List(Let("z", ILit(1))), twice(Ref("z")))))
  }

  @Test def objectsDerivedMembersAndModification(): Unit = {
    // The predicate is set on the shared Point type, so it applies to every Point built from now
    // on.
    point.setPredicate("pt", NComp(Nav(Ref("pt"), List("x" -> IntType)), GtEq, ILit(0)))
    val pt = (x: Int) => Obj(point, List("x" -> ILit(x), "y" -> ILit(2)), None)
    assertEquals(Known(true), ev(Eq(pt(1), pt(1))))
    // x = -1 breaks the predicate x >= 0.
    assertEquals(EvalCustomException("postcondition of test.Point not satisfied"), ev(pt(-1)))
    // A wrongly typed attribute gives EvalRuntimeException.
    assertTrue(ev(Obj(point, List("x" -> SLit("one")), None)).isInstanceOf[EvalRuntimeException])
    // a struct with an absent attribute gives missing data when compared
    val partial = Obj(point, List("x" -> ILit(1)), Some("q"))
    // The absent y is reported under the name q, given to the object as its path.
    assertEquals(MissingGroup(MissingElt("q", point, "y", IntType, "attribute")), ev(Eq(partial, pt(1))))

    // A derived member is added to the shared Person type, built from this.name.
    person.addDerivedMember(DerivedMember("greeting", "", Concat(List(SLit("Hi "), Nav(Ref("this"), List("name" -> TextType)))), TextType, One))
    val ann = p
    assertEquals(Known("Hi Ann"), ev(nav("greeting" -> TextType), "p" -> ann))
    // modifying an input member recomputes the derived members of that object
    assertEquals(Known("Hi Zoe"), ev(Block(List(ParamModifier(nav("name" -> TextType), SLit("Zoe"))), nav("greeting" -> TextType)), "p" -> ann))
    // an entity built in an expression, owning another one
    val carl = Obj(person, List("name" -> SLit("Carl"), "spouse" -> SomeE(Obj(person, List("name" -> SLit("Dora")), None))), Some("c"))
    // The nested object is reached through its owner's spouse, and its derived member reads its
    // own name.
    assertEquals(Known("Hi Dora"), ev(FoldOptL(Nav(carl, List("spouse" -> OptionType(person))), SLit(""), "s",
      Nav(Ref("s"), List("greeting" -> TextType)))))
    // entities are equal only to themselves
    assertEquals(List(Known(true), Known(false)), List(ev(Eq(Ref("p"), Ref("p")), "p" -> ann), ev(Eq(carl, carl))))
    // a value of a subtype is written with its own members where its declared type is the parent
    pack.newEntityType("Pupil", Some(person)).addAttribute("school", TextType)
    // The input declares Person but carries Pupil; written as Person, the value must still include
    // school.
    val eve = ValueReadUJson(dm).readInputsFromString("""{"p": {"LGType_": "test.Pupil", "name": "Eve", "school": "Elm"}}""", Seq("p" -> person))
    assertTrue(ValueWriteImpl(dm).toJSON(eve.toOption.get.head._2, person).contains("\"school\":\"Elm\""))
  }

  @Test def resultsAndValuesAsJSON(): Unit = {
    // each kind of exception is written with its own subtype
    val json = (r: Result[Any]) => ujson.read(ResultWrite(dm).toJSON(r, IntType))
    // Division by zero gives a native exception, and it is written with a stack trace.
    val thrown = json(ev(BinAr(ILit(1), Div, ILit(0))))
    assertEquals(List("EvalBoundedIterationException", "EvalRuntimeException", "EvalNativeException"),
      List(json(EvalBoundedIterationException(3, 3)), json(ev(Obj(point, List("x" -> SLit("one")), None))), thrown).map(_("subtype").str))
    assertTrue(thrown.obj.contains("stackTrace"), thrown.toString)
    // a character is a JSON string whatever it is
    assertEquals("\"", ujson.read(ValueWriteImpl(dm).toJSON('"', CharType)).str)
  }

  @Test def ownerTakesObjectsNotYetPlaced(): Unit = {
    // pet and kids are added to the shared Person type here.
    person.addRelationship("pet", Has, One, person)
    person.addRelationship("kids", Has, Many("kid"), person)
    // Only the root gets a name; the other entities get their locations when they are attached.
    val ann = EntityVal.newRootEntity("a", person)
    val (bob, cy, dee) = (EntityVal(person), EntityVal(person), EntityVal(person))
    assertEquals(List(None, None, None), List(EntityVal.addUnaryRelationship(ann, "pet", bob),
      EntityVal.addOptionalRelationship(ann, "spouse", Some(cy)), EntityVal.addManyRelationship(ann, "kids", dee)))
    // Locations follow the relationship kind: a unary member by its name, optional and many
    // members indexed from 0.
    assertEquals(List("a.pet", "a.spouse[0]", "a.kids[0]"), List(bob, cy, dee).map(_.location))
  }

  // decision model "test.adult": input p (alias who), node age = who.age, root adult = age >= 18
  private val ageNode = Nav(Ref("who"), List("age" -> IntType))
  private val adultNode = NComp(Ref("age"), GtEq, ILit(18))

  @Test def decisionModelInMemory(): Unit = {
    // Node names map to their expressions, with p as the input and adult as the root, so
    // Ref("age") inside adultNode can reach the age node.
    val ctx = LazyContext(Map("age" -> NonLazyExpRetriever(ageNode), "adult" -> NonLazyExpRetriever(adultNode)), List("p"), List("adult"))
    // Input p has the alias who, which ageNode navigates through.
    val model = RTDecisionModel("adult", pack, None, Nil, true, List(("p", Some("who"), person)), BooleanType, Map.empty,
      "adult", NonLazyExpRetriever(adultNode), new LuegoInterpreter(ctx, dm, null))
    given os.Path = null
    given DataModel = dm
    val ann = p
    // Without an age, the missing element is reported at path p, the input's name, not at the
    // alias.
    assertEquals(Right(MissingGroup(missingAge("p"))), model.evaluate(Map("p" -> ann)))
    // an input under another name than the declared one is refused, not thrown
    assertEquals(Left(MultipleInputErrors(Seq(WrongInputKeysInParamDictionary(Set("p"), Set("q"))))), model.evaluate(Map("q" -> ann)))
    // Changes the input read above; evaluateDeep gives the result of every node.
    ann.set("age", 20)
    // a new call forgets the node results of the previous one
    assertEquals(Right(Map("adult" -> Known(true), "age" -> Known(20))), model.evaluateDeep(Map("p" -> ann), src))
  }

  @Test def functionAndDecisionModelFromARuntimeFolder(@TempDir dir: java.nio.file.Path): Unit = {
    val root = os.Path(dir)
    given os.Path = root
    given DataModel = dm
    // The runner reads the package's types from test/datatypes.bbdm.
    os.write(root / "test" / "datatypes.bbdm", TypesReadWrite.toBinary(pack), createFolders = true)
    os.write(root / "test" / "older" / "function.lbc",
      RTFunctionInfo.toBinary(RTFunctionInfo(BinAr(Ref("n"), Add, ILit(1)), Seq(("n", None, IntType)), IntType, Nil)), createFolders = true)
    val rw = IRReadWrite(dm, root)
    os.write(root / "test" / "adult" / "_decisionmodel.lbc",
      RTDecisionModelInfo.toBinary(RTDecisionModelInfo("adult", Seq(("p", Some("who"), person)), BooleanType, Nil)), createFolders = true)
    os.write(root / "test" / "adult" / "age.lbc", rw.toBinary(ageNode))
    os.write(root / "test" / "adult" / "adult.lbc", rw.toBinary(adultNode))

    // The runner loads everything from root, so test.older and test.adult name the folders written
    // above.
    val runner = new LuegoRunner(root)
    // a restriction's regex stays a JSON string whatever it holds, and a bound is a JSON object
    val code = ConstrainedTextType(pack, "Code", None, None, Some("""\d+"""))
    // The restriction text is placed after a first member to form a JSON object, so it must begin
    // with its own separator to parse.
    val restriction = (t: LGType) => ujson.read("{\"t\": 0" + runner.restrictionStringForType(t, root, "en") + "}")("restriction")
    assertEquals("""\d+""", restriction(code)("regex").str)
    assertEquals("150", restriction(ConstrainedNumType(pack, "Age", IntType, None, Some(NumBound(150, false)), None))("max")("v").str)
    // 41 + 1 = 42, returned together with its type.
    assertEquals(Right((Known(42), IntType)), runner.evaluate("test.older", """{"n": 41}""", "en"))
    val ann = """{"p": {"LGType_": "test.Person", "name": "Ann"%s}}"""
    assertEquals(Right(Known(true)), runner.evaluate("test.adult", ann.format(""", "age": 20"""), "en").map(_._1))
    // Without an age, the single missing element names input p, test.Person, age, Integer and
    // attribute.
    runner.evaluate("test.adult", ann.format(""), "en") match {
      case Right((MissingGroup(Seq(me)), _)) =>
        assertEquals(("p", "test.Person", "age", IntType, "attribute"), (me.targetObject, me.targetObjectType.name, me.member, me.memberType, me.kind))
      case other => fail(s"missing age expected, got $other")
    }
    // the same model called from an expression
    val call = DecisionModelApp(DMAsFunction(pack, "adult", "adult", List(("p", Some("who"), person)), BooleanType), "adult", List(Ref("p")))
    // The spouse of a freshly read person, given age 17 so the model's root is false.
    val bob = p.asInstanceOf[EntityVal].getRelationship("spouse").get.asInstanceOf[Option[ObjectVal]].get
    bob.set("age", 17)
    assertEquals(Known(false), new LuegoInterpreter(NoContext, dm, root).evaluate(call)(using ParamRuntimeContext(src, "p" -> bob)))
    assertTrue(ev(call, "p" -> bob).isInstanceOf[EvalCustomException]) // no runtime path
  }
}

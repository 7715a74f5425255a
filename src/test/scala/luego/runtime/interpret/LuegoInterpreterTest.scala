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

class LuegoInterpreterTest {

  private val dm = new DataModel()
  private val pack = dm.newTypePackage("test")
  private val color = StringEnumType(pack, "Color", "red", "green", "blue")
  private val person = EntityType(pack, "Person")
  private val point = pack.newStructType("Point")
  pack.addEntityType(person)
  person.addAttribute("name", TextType)
  person.addAttribute("age", IntType)
  person.addAttribute("favs", color, Many("fav"))
  person.addRelationship("spouse", Has, ZeroOrOne, person)
  point.addAttribute("x", IntType)
  point.addAttribute("y", IntType)

  private given src: SystemRuntimeContext = SystemRuntimeContext(SystemVars("en"))

  private def ev(e: Exp, params: (String, Any)*): Result[Any] =
    new LuegoInterpreter(NoContext, dm, null).evaluate(e)(using ParamRuntimeContext(src, params*))

  /** The value of a known result, arrays as Seqs. */
  private def value(r: Result[Any]): Any = r match {
    case Known(a: Array[?]) => a.toSeq
    case Known(v) => v
    case other => fail(s"not known: $other")
  }

  private def p = ValueReadUJson(dm).readInputsFromString(
    """{"p": {"LGType_": "test.Person", "name": "Ann", "favs": ["red", "blue"],
      |       "spouse": [{"LGType_": "test.Person", "name": "Bob"}]}}""".stripMargin,
    Seq("p" -> person)) match {
    case Right(Seq((_, ann))) => ann
    case Left(errs) => fail(errs.mkString(", "))
  }

  private def nav(elems: (String, LGType)*) = Nav(Ref("p"), elems.toList)
  // the spouse's age, or 0 without a spouse
  private val spouseAge = FoldOptL(nav("spouse" -> OptionType(person)), ILit(0), "s", Nav(Ref("s"), List("age" -> IntType)))
  private def missingAge(target: String) = MissingElt(target, person, "age", IntType, "attribute")

  @Test def coreExpressions(): Unit = {
    assertEquals(Known(7), ev(BinAr(ILit(3), Add, BinAr(ILit(8), Div, ILit(2)))))
    assertEquals(Known(BigDecimal("1.5")), ev(BinAr(BDLit("1"), Add, DLit(0.5))))
    assertTrue(ev(BinAr(ILit(Int.MaxValue), Add, ILit(1))).isInstanceOf[EvalNativeException])
    assertEquals(Known(true), ev(NComp(ILit(2), Lt, DLit(2.5))))
    assertEquals(Known(true), ev(EnumComp(color, SLit("red"), Lt, EnumLit(EnumVal(color, 2)))))
    assertEquals(Known(true), ev(Eq(EnumLit(EnumVal(color, 0)), SLit("red"))))
    assertEquals(Known(true), ev(DComp(DateLit(2024, 1, 31), Gt, DateLit(2023, 12, 1))))
    assertTrue(ev(DateLit(2023, 2, 30)).isInstanceOf[EvalNativeException])
    assertEquals(Known("ab3 red"), ev(Concat(List(SLit("ab"), ToStr(ILit(3)), SLit(" "), ToStr(EnumLit(EnumVal(color, 0)))))))
    assertEquals(Known(3L), ev(Convert(ILit(3), IntType, LongType)))
    assertEquals(Known(EnumVal(color, 1)), ev(Convert(SLit("green"), TextType, color)))
    assertEquals(Known("en"), ev(SysVar("$language")))
    assertEquals(Known(2), ev(Ref("x"), "x" -> 2))
    assertTrue(ev(Ref("nowhere")).isInstanceOf[EvalCustomException])
    // options, conditionals, tuples (TupProj counts from 1)
    assertEquals(Known(5), ev(Coalescing(NoneE, ILit(5))))
    assertEquals(Known(4), ev(Coalescing(SomeE(ILit(4)), RaiseException(SLit("not needed"), None))))
    assertEquals(Known(None), ev(OptVal(BLit(false), RaiseException(SLit("not needed"), None))))
    assertEquals(Known(11), ev(FoldOptL(SomeE(ILit(10)), ILit(0), "v", BinAr(Ref("v"), Add, ILit(1)))))
    assertEquals(Known("b"), ev(IfThenElse(Not(BLit(true)), RaiseException(SLit("no"), None), SLit("b"))))
    assertEquals(Known("two"), ev(Conditional(List(ConditionalLine(BLit(false), SLit("one")), OtherwiseLine(SLit("two"))))))
    assertEquals(Known("x"), ev(TupProj(Tup(List(SLit("x"), ILit(1))), 1, TextType)))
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
    assertEquals(MissingGroup(List(missingAge("p"), missingAge("p.spouse[0]"))), both)
    // an exception wins over missing data
    assertTrue(ev(BinAr(spouseAge, Add, BinAr(ILit(1), Div, ILit(0))), "p" -> ann).isInstanceOf[EvalNativeException])
    // a present-check asks for nothing
    assertEquals(Known(false), ev(Present(spouseAge, true), "p" -> ann))
    assertEquals(Known(true), ev(Present(nav("name" -> TextType), true), "p" -> ann))
    // lazy connectives ask only for what decides them
    val annIsZed = Eq(nav("name" -> TextType), SLit("Zed"))
    val spouseIsAdult = NComp(spouseAge, GtEq, ILit(18))
    assertEquals(Known(false), ev(And(List(spouseIsAdult, annIsZed)), "p" -> ann))
    assertEquals(MissingGroup(missingAge("p.spouse[0]")), ev(And(List(spouseIsAdult, Not(annIsZed))), "p" -> ann))
    assertEquals(Known(true), ev(AtLeast(ILit(1), true, List(spouseIsAdult, Not(annIsZed))), "p" -> ann))
    assertEquals(Known(false), ev(AtLeast(ILit(2), true, List(annIsZed, spouseIsAdult)), "p" -> ann))
    assertEquals(MissingGroup(missingAge("p.spouse[0]")), ev(AtLeast(ILit(1), true, List(annIsZed, spouseIsAdult)), "p" -> ann))
    assertEquals(Known(true), ev(AtLeast(ILit(0), true, List(RaiseException(SLit("not needed"), None)))))
    val bob = ann.asInstanceOf[EntityVal].getRelationship("spouse").get.asInstanceOf[Option[Any]].get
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
    val ints = Coll(IntType, List(ILit(3), ILit(1), ILit(2)))
    assertEquals(Seq(3, 1, 2), value(ev(ints)))
    assertTrue(ev(ints).asInstanceOf[Known[Any]].value.isInstanceOf[Array[Int]])
    assertEquals(Seq(6.0, 2.0, 4.0), value(ev(FunctorMap(ints, "i", BinAr(Ref("i"), Mul, DLit(2.0)), SeqType(DoubleType)))))
    assertEquals(Seq(1, 2, 3), value(ev(SortWith(ints, "a", "b", NComp(Ref("a"), Lt, Ref("b"))))))
    assertEquals(Seq(3, 2), value(ev(Filter(ints, "i", None, NComp(Ref("i"), Gt, ILit(1))))))
    assertEquals(Known(6), ev(Sum(IntType, ints)))
    assertEquals(Known(2.0), ev(Mean(IntType, ints)))
    assertEquals(Known(Some(2)), ev(Find(ints, "i", None, Eq(BinAr(Ref("i"), Rem, ILit(2)), ILit(0)))))
    assertEquals(Seq(0, 2, 4), value(ev(RangeCons(ILit(0), ILit(4), Some(ILit(2)), true))))
    assertEquals(Known(List((3, 1), (1, 2), (2, 3))), ev(ZipWithIndex(ints, 1)))
    assertEquals(Known(16), ev(FoldL(ints, ILit(10), "acc", "i", BinAr(Ref("acc"), Add, Ref("i")))))
    assertEquals(Seq(0, 3, 4, 6), value(ev(ScanL(ints, ILit(0), "acc", "i", BinAr(Ref("acc"), Add, Ref("i"))))))
    assertEquals(Known(Map(true -> List("ab", "cd"), false -> List("e"))),
      ev(GroupBy(Coll(TextType, List(SLit("ab"), SLit("e"), SLit("cd"))), "s", NComp(SLen(Ref("s")), Gt, ILit(1)))))
    assertEquals(Seq(3, 3, 1, 1), value(ev(FlatMap(ints, "i", Coll(IntType, List(Ref("i"), Ref("i"))), SeqType(IntType),
      Some(Not(Eq(Ref("i"), ILit(2))))))))
    val dict = Dict(TextType, List(SLit("a") -> ILit(1), SLit("b") -> ILit(2)))
    assertEquals(Known(2), ev(DictLookup(dict, SLit("b"))))
    assertTrue(ev(DictLookup(dict, SLit("z"))).isInstanceOf[EvalCustomException])
    assertEquals(Known(Set("a", "b")), ev(DictPart(luego.enums.conversions.DictKeys, dict)))
    assertEquals(Known(true), ev(CollContains(Coll(color, List(EnumLit(EnumVal(color, 1)))), SLit("green"))))
    assertEquals(Known(List(EnumVal(color, 0), EnumVal(color, 1))), ev(ERangeCons(color, 0, 1, true)))
  }
}

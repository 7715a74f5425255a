/*
 * Round-trips an expression tree through IRReadWriteUPickle's JSON and binary forms, and checks
 * that malformed input comes back as a Left. The data model and package built in the fields are
 * where the reader looks up type names, so every user type in the tree must be registered there
 * first. readExp and readBinaryExp return an Either, while toJSON throws for a node it cannot
 * write.
 */
package luego.runtime.execlogic

import luego.enums.Operators.*
import luego.enums.conversions.*
import luego.funlibs.LGTextPackage
import luego.runtime.values.{EnumVal, ErrorReadingExpression}
import luego.types.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class IRReadWriteUPickleTest {
  private val dm = new DataModel()
  private val tp = dm.newTypePackage("acme")
  private val color = tp.newOrderedEnumType("Color", "red", "green")
  private val person = tp.newEntityType("Person")
  private val addr = tp.newStructType("Address")
  private val age = tp.newConstrainedNumType("Age", IntType, Some(NumBound(BigDecimal(0), false)), None, None)
  private val rw = IRReadWriteUPickle(dm, os.pwd)

  /** One tree holding every node class but Closure, which exists only at run time. */
  private val tree: Exp = {
    val x = Ref("x")
    val i = ILit(1)
    // Uses a function taken from the text package's registry, so NativeFunApp refers to a
    // registered definition.
    val fn = LGTextPackage.textPack.getRegisteredFunction("print").get.asInstanceOf[NativeFunctionDef]
    // A nested type combining sequence, tuple, option, dictionary and a user enum, to exercise
    // type writing.
    val t = SeqType(TupleType(List(IntType, OptionType(DictType(TextType, color)))))
    val stmts: List[Statement] = List(Log(x),
      PatternMatchDo(x, Seq(CaseTypeDo("a", person, Some(BLit(true)), Seq(Assert(x, 3))),
        CaseSomeTypeDo("b", age, None, Seq(Assign("v", i))), LitCaseDo(SLit("s"), Seq(Var("v", i))))),
      ForStmt(x, Seq(Let("l", i))), DoWhile(Seq(ParamModifier(x, i)), BLit(false), true, i),
      While(BLit(true), Seq(Need(Seq(x))), false, i))
    // The literals are edge values that must come back equal: a BigInt beyond Long, Long.MaxValue,
    // a leap day, and a string with quotes and a newline.
    Block(stmts, Tup(List(
      And(List(x)), ArrBinAr(x, IntType, Add, i), BComp(x, Lt, x), BDLit("1.5"), BILit("12345678901234567890"),
      BinAr(x, Div, i), IsA(x, person), AtLeast(i, true, List(x)), Not(x), Eq(x, i), CollContains(x, i),
      Coalescing(x, i), Coll(t, List(i)), CollContainsOneOf(x, x), Concat(List(x)),
      Conditional(List(ConditionalLine(x, i), OtherwiseLine(i))), Convert(x, IntType, age), ConvertColl(ConvToSet, x),
      Count(x, "p", IntType, x), DComp(x, GtEq, x), DLit(0.1), DTimeComp(x, LtEq, x), DTimeLit(2024, 1, 2, 3, 4, 5),
      DateLit(2024, 2, 29), DecisionApp(DecisionAsFunction(tp, "f", List("a" -> IntType), IntType, x), List("a" -> i), x),
      Dict(TextType, List(SLit("k") -> i)), DictContainsK(x, i), DictLookup(x, i),
      DictMap(x, "k", "v", x, DictType(TextType, IntType)), DictPart(DictValues, x), Empty(true, x),
      EnumComp(color, x, Gt, x), EnumLit(EnumVal(color, 1)),
      DecisionModelApp(DMAsFunction(tp, "dm", "root", List(("a", Some("al"), IntType)), IntType), "root", List(i)),
      LambdaApp("f", List(i)), Lambda(List("a" -> FunctionType(List(TypeParam("T")), UnitType)), List("c"), x),
      RaiseException(SLit("m"), None), RangeCons(i, i, Some(i), true), ERangeCons(color, 0, 1, false), OptVal(x, i),
      SomeE(x), NoneE, Filter(x, "p", Some(IntType), x), FilterDict(x, "k", None, "v", Some(TextType), x),
      Find(x, "p", None, x), FlatMap(x, "p", x, SetType(IntType), Some(x)), Flatten(x), FlattenList(List(x)),
      FoldFun(x, i, "f"), FoldL(x, i, "a", "b", x), FoldOptL(x, i, "a", x), ForAll(x, "p", IntType, x),
      FunctorMap(x, "p", x, NESeqType(SomeType(AnyType))), GroupBy(x, "p", x), HasVal(x, x), Head(x), HeadOpt(x),
      Identity(x), IfThenElse(x, i, i), LLit(Long.MaxValue), Last(x), LastOpt(x), Mean(DoubleType, x),
      MeanOpt(BigDecimalType, x), NComp(x, Gt, i), NativeFunApp(fn, List(x)), Nav(x, List("age" -> age)),
      NumSat(List(x), false), Obj(addr, List("city" -> SLit("c")), Some("o")), Partition(x, "p", x),
      PatternMatch(x, List(CaseLit(i, i), CaseOtherwise(i), CaseSome("s", i, None),
        CaseSomeOfType("s", person, i, Some(x)), CaseType("s", NESetType(NothingType), i, None))),
      Prepend(i, x), Present(x, true), Prod(LongType, x), ReduceFun(x, "f"), ReduceL(x, "a", "b", x),
      ReduceOptFun(x, "f"), ReduceOptL(x, "a", "b", x), Reverse(x), SComp(x, Lt, x), SLen(x), SLit("\"q\"\n"),
      ScanL(x, i, "a", "b", x), SetCons(List(i)), Size(x), SortWith(x, "a", "b", x), Sum(NumericType, x),
      SysVar("$language"), TakeDropWhile(x, "p", None, x, true), ToStr(x), Tup(List(i, x)),
      TupProj(x, 0, BaseObjectType), ZipWithIndex(x, 1))))
  }

  @Test def everyNodeRoundTripsInJsonAndBinary(): Unit = {
    // Equality with Right(tree) needs every node and every type, including the types looked up in
    // dm, to read back structurally equal.
    assertEquals(Right(tree), rw.readExp(rw.toJSON(tree)))
    assertEquals(Right(tree), rw.readBinaryExp(rw.toBinary(tree)))
    // the JSON text is what DecisionBuilder turns into YAML: one object per node
    assertTrue(ujson.read(rw.toJSON(tree)).obj.contains("$t"))
  }

  @Test def malformedInputGivesLeft(): Unit = {
    // Three bad inputs: text that is not JSON, an unknown node tag, and a well-formed node naming
    // a type that dm lacks. Each must give an ErrorReadingExpression instead of throwing.
    for (bad <- Seq("not json", """{"$t":"NoSuchNode"}""", """{"$t":"IsA","e":{"$t":"Ref","id":"x"},"type":{"t":"Defined","n":"acme.Missing"}}"""))
      assertTrue(rw.readExp(bad).left.exists(_.isInstanceOf[ErrorReadingExpression]), bad)
    // Three bytes are not a valid binary tree, and this only has to give a Left.
    assertTrue(rw.readBinaryExp(Array[Byte](1, 2, 3)).isLeft)
    // Writing a Closure throws IllegalArgumentException instead of returning a value.
    assertThrows(classOf[IllegalArgumentException], () => rw.toJSON(Closure(Nil, Nil, ILit(1))))
  }
}

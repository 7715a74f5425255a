/*
 * Builds one package with entity, struct, enum, constrained and wrapper types, members and a
 * predicate, then checks that reading its JSON or binary form back gives the same JSON. Reads and
 * writes take a DataModel and the working folder as context parameters, and each parse gets a
 * fresh model. Further tests cover an unknown type name and nested type names.
 */
package luego.types

import luego.enums.Operators.Gt
import luego.runtime.execlogic.{ILit, NComp, Nav, Ref}
import luego.types.Members.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class TypesReadWriteTest {
  private val path = os.pwd

  /** Person is listed before the Level, Address and Code its members and expressions name. */
  private def written(): (LuegoPackage, String) = {
    // The model is a given so that toJSON below receives the same model the package was built in.
    given dm: DataModel = new DataModel()
    val tp = dm.newTypePackage("acme")
    val person = tp.newEntityType("Person")
    val client = tp.newEntityType("Client", Some(person))
    val address = tp.newStructType("Address")
    val level = tp.newOrderedEnumType("Level", "low", "high")
    tp.newEnumType("Color", "red", "blue")
    val code = tp.newConstrainedTextType("Code", Some(2), None, Some("[A-Z]+"))
    val age = tp.newConstrainedNumType("Age", IntType, Some(NumBound(BigDecimal("0.1"), true)), None, Some(BigDecimal(2)))
    tp.addWrapperType(WrapperType(tp, "Score", IntType, Some(PredicateDef("s", "s > 0", NComp(Ref("s"), Gt, ILit(0)))),
      defaultOpsControl.opsWithUnderlying, defaultOpsControl.opsWithin, defaultOpsControl.unaryOps))
    person.addAttribute("levels", level, Many("level"))
    person.addAttribute("wealth", BigIntType, ZeroOrOne)
    person.addRelationship("friends", Uses, OneOrMore("friend"), person)
    // Each navigation step pairs a member name with the type it reaches: home with Address, then
    // code with Code.
    person.addDerivedMember(DerivedMember("city", "this.home.code", Nav(Ref("this"), List("home" -> address, "code" -> code)), code, Many("city")))
    person.setPredicate("p", NComp(Nav(Ref("p"), List("age" -> age)), Gt, ILit(0)))
    client.addRelationship("agent", Has, One, person)
    address.addAttribute("code", code)
    (tp, TypesReadWrite.toJSON(tp)(using dm, path))
  }

  @Test def packageRoundTripsInJsonAndBinary(): Unit = {
    val (tp, json) = written()
    val fromJson = TypesReadWrite.parseJSONString(json)(using new DataModel(), path)
    // Writing the parsed package again must give exactly the same text, so output order cannot
    // depend on which model holds the package.
    assertEquals(json, TypesReadWrite.toJSON(fromJson)(using new DataModel(), path))
    val dm = new DataModel()
    // The binary is written under one model and read into dm, and that same dm is then passed to
    // toJSON of the result.
    val fromBinary = TypesReadWrite.parseBinary(TypesReadWrite.toBinary(tp)(using new DataModel(), path))(using dm, path)
    assertEquals(json, TypesReadWrite.toJSON(fromBinary)(using dm, path))
    // members point to the types of the package read, not to the written ones
    val person = fromBinary.getEntityType("Person").get
    assertSame(fromBinary.getEnumeratedType("Level").get, person.getAttribute("levels").get.elementType)
    assertSame(person, fromBinary.getEntityType("Client").get.parent.get)
    assertEquals(Some("p"), person.consPostcondition.map(_._1))
  }

  @Test def unknownMemberTypeIsReported(): Unit = {
    // Only the quoted full name acme.Level is swapped, so a reference to Level now names a type
    // the package lacks.
    val json = written()._2.replace("\"acme.Level\"", "\"acme.Nowhere\"")
    val e = assertThrows(classOf[IllegalArgumentException], () => TypesReadWrite.parseJSONString(json)(using new DataModel(), path))
    assertTrue(e.getMessage.contains("acme.Nowhere"), e.getMessage)
  }

  /** Type names as the .fun.yaml files give them and as compiled functions hold them: commas inside brackets do not separate. */
  @Test def nestedTypeNames(): Unit = {
    val t = TupleType(SeqType(TupleType(IntType, IntType)), DictType(TextType, NESeqType(IntType)))
    // The tuple splits only at its top-level comma, so commas inside List[...] and Dict[...] stay
    // with their element types.
    assertEquals(Some(t), new DataModel().getTypeByName("(List[(Integer, Integer)], Dict[Text, NEList[Integer]])"))
    // toString gives a name that typeFromString reads back to an equal type, here with an empty
    // list as its context.
    assertEquals(Right(t), LGType.typeFromString(t.toString)(using Nil))
    // no parameter, a function returned, a tuple holding a function
    val f = FunctionType(Nil, FunctionType(List(IntType), TupleType(FunctionType(List(IntType), TextType), IntType)))
    assertEquals(Some(f), new DataModel().getTypeByName(f.name))
  }
}

/*
 * Tests how entity types gather members along their parent chain, and how a wrapper type with
 * implicit conversion turned off still relates to Any and to type parameters.
 */
package luego.types

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** Members and subtyping of the types, as the type checker and the input reader ask for them. */
class LGTypeTest {
  private val tp = new DataModel().newTypePackage("acme")

  @Test def membersComeFromEveryAncestor(): Unit = {
    val party = tp.newEntityType("Party")
    val person = tp.newEntityType("Person", Some(party))
    val employee = tp.newEntityType("Employee", Some(person))
    party.addAttribute("name", TextType, required = true)
    person.addAttribute("age", IntType)
    // Employee declares nothing itself; the expected order puts Person's age before Party's name,
    // so the nearer ancestor comes first.
    assertEquals(List("age", "name"), employee.getAllMembers.map(_.name).toList)
    assertEquals(List("name"), employee.requiredMembers.map(_.name).toList)
  }

  @Test def wrapperWithoutImplicitConversionIsAnAny(): Unit = {
    val code = WrapperType(tp, "Code", TextType, None, defaultOpsControl.opsWithUnderlying, defaultOpsControl.opsWithin,
      defaultOpsControl.unaryOps.copy(implicitConversion = false))
    // The check holds even with the conversion off, including inside a sequence.
    assertTrue(LGType.isA(code, AnyType))
    assertTrue(LGType.isA(SeqType(code), SeqType(TypeParam("X"))))
  }
}

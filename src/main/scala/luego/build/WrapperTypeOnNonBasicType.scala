/*
 * Reports a wrapper type defined over a type that is not simple, keeping the offending definition.
 */
package luego.build

import luego.build.parsing.LuegoAst.TypeDefinition

final case class WrapperTypeOnNonBasicType(
    typePackage: String,
    wrapperType: String,
    wrappedType: String,
    typeDef: TypeDefinition
) extends SemanticError {

  override def toString(): String =
    // Only the three names appear in the message; typeDef is carried as a field.
    s"In type package '$typePackage', the wrapper type '$wrapperType' is defined on type '$wrappedType' instead of a simple type"

}

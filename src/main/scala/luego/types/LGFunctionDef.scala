/*
 * Describes functions callable from Luego code, each with a package, a name and a FunctionType
 * signature, and builds display strings from those three fields. Decisions carry an Exp body, DM
 * functions carry a node name, and native functions wrap a Scala function value of arity zero to
 * seven. The sealed traits keep every kind in this file, so a match over them can be checked for
 * exhaustiveness.
 */
package luego.types

import luego.runtime.execlogic.Exp

sealed trait LGFunctionDef {
	def signature: FunctionType
	def pack: LuegoPackage
	def name: String

	/**
	 * Gives "package.name:signature", relying on the signature's own toString.
	 */
	def toDetailedString: String =
		s"${pack.name}.$name:$signature"

	def fullName: String = s"${pack.name}.$name"
}

object LGFunctionDef {
	/**
	 * For a function "f" taking A and B and returning C this gives "<b>f:</b> (A, B)  &rarr;  C".
	 */
	def htmlTypeString(f: LGFunctionDef): String =
		s"<b>${f.name}:</b> (${f.signature.paramTypes.map(_.toString).mkString(", ")})  &rarr;  ${f.signature.returnType}"

	/**
	 * Arguments and results are typed Any, so nothing here checks values against the signature's
	 * parameter types.
	 */
	type Fun0 = () => Any
	type Fun1 = Any => Any
	type Fun2 = (Any, Any) => Any
	type Fun3 = (Any, Any, Any) => Any
	type Fun4 = (Any, Any, Any, Any) => Any
	type Fun5 = (Any, Any, Any, Any, Any) => Any
	type Fun6 = (Any, Any, Any, Any, Any, Any) => Any
	type Fun7 = (Any, Any, Any, Any, Any, Any, Any) => Any
}

case class DecisionAsFunction(pack: LuegoPackage,
                              name: String,
                              inputParams: List[(String, LGType)],
                              returnType: LGType,
                              body: Exp) extends LGFunctionDef {
	/**
	 * Keeps only the parameter types, in order: params (("a", X), ("b", Y)) give
	 * FunctionType(List(X, Y), returnType).
	 */
	override def signature: FunctionType =
		FunctionType(inputParams.map(_._2), returnType)
}

case class DMAsFunction(
		pack: LuegoPackage,
		name: String,
		nodeName: String,
		inputParams: List[(String, Option[String], LGType)],
		returnType: LGType) extends LGFunctionDef {
	/**
	 * Takes the third element of each triple; the middle Option[String] never reaches the
	 * signature.
	 */
	override def signature: FunctionType =
		FunctionType(inputParams.map(_._3), returnType)
}

sealed trait NativeFunctionDef extends LGFunctionDef

/**
 * Signature is supplied, not derived, so nothing checks that its parameter count matches the
 * wrapped function's arity.
 */
case class LGFunctionDef0(pack: LuegoPackage, name: String, override val signature: FunctionType, fun0: LGFunctionDef.Fun0) extends NativeFunctionDef
case class LGFunctionDef1(pack: LuegoPackage, name: String, override val signature: FunctionType, fun1: LGFunctionDef.Fun1) extends NativeFunctionDef
case class LGFunctionDef2(pack: LuegoPackage, name: String, override val signature: FunctionType, fun2: LGFunctionDef.Fun2) extends NativeFunctionDef
case class LGFunctionDef3(pack: LuegoPackage, name: String, override val signature: FunctionType, fun3: LGFunctionDef.Fun3) extends NativeFunctionDef
case class LGFunctionDef4(pack: LuegoPackage, name: String, override val signature: FunctionType, fun4: LGFunctionDef.Fun4) extends NativeFunctionDef
case class LGFunctionDef5(pack: LuegoPackage, name: String, override val signature: FunctionType, fun5: LGFunctionDef.Fun5) extends NativeFunctionDef
case class LGFunctionDef6(pack: LuegoPackage, name: String, override val signature: FunctionType, fun6: LGFunctionDef.Fun6) extends NativeFunctionDef
case class LGFunctionDef7(pack: LuegoPackage, name: String, override val signature: FunctionType, fun7: LGFunctionDef.Fun7) extends NativeFunctionDef

/**
 * Each WithSysVars class holds a function taking one more argument than the number in its name, so
 * this one stores a Fun2.
 */
case class LGFunctionDef1WithSysVars(pack: LuegoPackage, name: String, override val signature: FunctionType, fun2: LGFunctionDef.Fun2) extends NativeFunctionDef
case class LGFunctionDef2WithSysVars(pack: LuegoPackage, name: String, override val signature: FunctionType, fun3: LGFunctionDef.Fun3) extends NativeFunctionDef
case class LGFunctionDef3WithSysVars(pack: LuegoPackage, name: String, override val signature: FunctionType, fun4: LGFunctionDef.Fun4) extends NativeFunctionDef
case class LGFunctionDef4WithSysVars(pack: LuegoPackage, name: String, override val signature: FunctionType, fun5: LGFunctionDef.Fun5) extends NativeFunctionDef
case class LGFunctionDef5WithSysVars(pack: LuegoPackage, name: String, override val signature: FunctionType, fun6: LGFunctionDef.Fun6) extends NativeFunctionDef
case class LGFunctionDef6WithSysVars(pack: LuegoPackage, name: String, override val signature: FunctionType, fun7: LGFunctionDef.Fun7) extends NativeFunctionDef

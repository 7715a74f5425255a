package luego.runtime.execlogic

import luego.types.ObjType

/** Represents an object instance expression.
 * 
 * @param ot The type of the object
 * @param mappings Mappings from member names to expressions that determine their values
 * @param id The variable to which the object is assigned, if any
 */
case class Obj(ot: ObjType, mappings: List[(String, Exp)], id: Option[String]) extends Exp

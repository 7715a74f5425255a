package luego.runtime.execlogic

import luego.types.StringEnumType

case class RangeCons(start: Exp, end: Exp, step: Option[Exp], inc:Boolean) extends SeqCons //inc : includeEnd Flag  ex[0 to num] inc = true 
/**
 * Bounds are plain Ints rather than Exp, so they are fixed when this node is built.
 */
case class ERangeCons(enumType: StringEnumType, start: Int, end: Int, inc:Boolean) extends SeqCons

abstract class AOptional extends Exp
case class OptVal(when: Exp, e: Exp) extends AOptional
case class SomeE(e: Exp) extends AOptional
case object NoneE extends AOptional

case class Ref(id: String) extends Exp

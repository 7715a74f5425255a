/*
 * Represents one value of a string enum by its index i into the enum type's value list, and
 * supports stepping to neighbours, boundary checks and index arithmetic; build finds the index for
 * a name.
 */
package luego.runtime.values

import luego.types.StringEnumType

import scala.annotation.targetName

case class EnumVal(enumType: StringEnumType, i : Int):
  def succ : Option[EnumVal] = if i < enumType.values.size - 1 then
    Some(EnumVal(enumType, i + 1))
  else None
  def pred: Option[EnumVal] = if i > 0 then Some(EnumVal(enumType, i - 1)) else None
  def isFirst : Boolean = i == 0
  def isLast : Boolean = i == enumType.values.length - 1

  def asString: String = enumType.values(i)
  def toDetailedString : String = s"'${asString}' = Enum($enumType, $i)"

  override def toString: String = asString
end EnumVal

object EnumVal:
  extension (ev1 : EnumVal)
    /**
     * For indices 1 and 4, - gives 3 and -- gives -3.
     */
    @targetName("indexDistance")
    def -  (ev2: EnumVal): Int = Math.abs(ev1.i - ev2.i)
    @targetName("indexDiff")
    def --  (ev2: EnumVal): Int = ev1.i - ev2.i

  def build(enumType: StringEnumType, s : String) : Option[EnumVal] =
    val index : Int = enumType.indexOf(s)
    if index == -1 then None
    else Some(EnumVal(enumType, index))

end EnumVal

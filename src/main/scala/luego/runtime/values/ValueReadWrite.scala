/*
 * Declares the interfaces for reading and writing JSON values described by LGType, with companion
 * factories that bind each one to a DataModel. It also defines a Leg path of member names and
 * array indices, which pathString renders as text.
 */
package luego.runtime.values

import luego.types.DataModel
import luego.types.LGType

trait ValueRead:
  /**
   * Failures come back as a sequence of InputError values rather than as thrown exceptions.
   */
  def readValue(jsonStr: String, t: LGType): Either[Seq[InputError], Any]

  def readInputs(json: ujson.Obj, inputTypes: Seq[(String, LGType)]): Either[Seq[InputError], Seq[(String, Any)]]

  def readInputsFromString(
      jsonStr: String,
      inputTypes: Seq[(String, LGType)]
  ): Either[Seq[InputError], Seq[(String, Any)]]
end ValueRead

object ValueRead:
  def apply(dataModel: DataModel): ValueReadUJson = new ValueReadUJson(dataModel)
end ValueRead

trait ValueWrite:
  def dataModel: DataModel

  /*
   * Serializes a value to JSON.
   *
   * @param v
   *   the value to serialize.
   * @param t
   *   the type of the value to serialize.
   * @return
   *   a JSON string.
   */
  def toJSON(v: Any, t: LGType): String
end ValueWrite

object ValueWrite:
  def apply(dataModel: DataModel): ValueWriteImpl = new ValueWriteImpl(dataModel)
end ValueWrite

enum Leg:
  case MemberLeg(name: String)
  case IndexLeg(index: Int)

def pathString(path: Seq[Leg]): String = {
  val length = path.length
  val sb = new StringBuilder()
  for (i <- 0 until length) {
    path(i) match {
      case Leg.MemberLeg(name) => sb.append(name)
      case Leg.IndexLeg(index) => sb.append(s"[$index]")
    }
    // A dot goes only before a member leg, never before an index, so legs a, [2], b render as
    // a[2].b.
    if (i < length - 1 && path(i + 1).isInstanceOf[Leg.MemberLeg]) {
      sb.append(".")
    }
  }
  sb.toString
}

package luego.runtime.execlogic

import luego.runtime.values.ErrorReadingExpression
import luego.types.DataModel

/**
 * JSON and binary (MessagePack) forms of the runtime expression tree.
 */
class IRReadWriteUPickle(val dataModel: DataModel, val runtimePath: os.Path) extends IRReadWrite {

  def toJSON(e: Exp): String = ???

  def toBinary(e: Exp): Array[Byte] = ???

  def readExp(jsonStr: String): Either[ErrorReadingExpression, Exp] = ???

  def readBinaryExp(bin: Array[Byte]): Either[ErrorReadingExpression, Exp] = ???
}

/*
 * Declares how compiled expressions are written to JSON and read back from JSON text or bytes,
 * given a data model and runtime path.
 */
package luego.runtime.execlogic

import luego.runtime.values.ErrorReadingExpression
import luego.types.DataModel

trait IRReadWrite {
  def dataModel: DataModel
  def runtimePath: os.Path

  def toJSON(e: Exp): String
  def readExp(jsonStr: String): Either[ErrorReadingExpression, Exp]
  def readBinaryExp(bin: Array[Byte]): Either[ErrorReadingExpression, Exp]
}

object IRReadWrite {

  val luegoRuntimeVersion = "0.3.0"

  def apply(dataModel: DataModel, runtimePath: os.Path) =
    new IRReadWriteUPickle(dataModel, runtimePath)
}

/*
 * Converts a function's description to and from uPickle JSON text or MessagePack binary: its
 * expression, its inputs (name, optional alias, type), its output type and its imports. The writer
 * builds a ujson object and the reader parses the same shape back, so the text and binary paths
 * share one field layout. Types are stored as their toString text and re-parsed against the data
 * model's type packages. Each public method builds its own Writer or Reader per call, and the read
 * methods turn any throwable into a Left.
 */
package luego.runtime.application

import luego.runtime.execlogic.{Exp, IRReadWrite, IRReadWriteUPickle}
import luego.runtime.values.ErrorReadingDecisionInfo
import luego.types.LGType
import upack.Readable.fromByteArray
import upickle.default.*

case class RTFunctionInfo(e: Exp,
                          inputsWithAliases: Seq[(String, Option[String], LGType)], // (name, alias, type)
                          output: LGType,
                          imports: Seq[String]) extends RTExecArtefactInfo:
  /**
   * Drops the alias from each input and keeps name and type in their original order.
   */
  val inputs: Seq[(String, LGType)] = inputsWithAliases.map(t => (t._1, t._3))

object RTFunctionInfo:
  def fiReader(using dataModel: luego.types.DataModel, runtimePath: os.Path): Reader[RTFunctionInfo] =
    // Reading goes through a generic ujson.Value first, so readFun and readBinaryFun both use this
    // one mapping.
    summon[Reader[ujson.Value]].map[RTFunctionInfo]((jsonValue: ujson.Value) => {
      val expRW = IRReadWrite(dataModel, runtimePath)
      // An input without an alias has "alias": null; a file written before aliases were kept has no such key.
      val namedInputs: Seq[(String, Option[String], String)] = jsonValue.obj("inputs").arr.map(e =>
        (e.obj("name").str, e.obj.get("alias").flatMap(_.strOpt), e.obj("type").str)).toSeq
      val inputs = namedInputs.map(triple => {
        val paramTypeRes = LGType.typeFromString(triple._3)(using dataModel.typePackageList.toSeq)
        (triple._1, triple._2, paramTypeRes.right.get)})
      val output = LGType.typeFromString(jsonValue.obj("output").str)(using dataModel.typePackageList.toSeq).toOption.get
      val imports = jsonValue.obj("imports").arr.map(e => e.str).toSeq
      // "e" holds the expression as a nested serialized string, matching what fiWriter stores from
      // expRW.toJSON.
      expRW.readExp(jsonValue.obj("e").str) match
        case Right(e) => RTFunctionInfo(e, inputs, output, imports)
        case Left(error) =>
          print(error)
          ???
    })

  def fiWriter(using indent: Int, expRW:IRReadWrite)
              (using dataModel: luego.types.DataModel, runtimePath: os.Path): Writer[RTFunctionInfo] =
    summon[Writer[ujson.Value]].comap[RTFunctionInfo]( fi => {
      val expString = expRW.toJSON(fi.e)
      // A missing alias is written as JSON null, so the reader's strOpt gives None again; for
      // example, ("x", None, t) becomes {"name":"x","alias":null,"type":t.toString}.
      ujson.Obj.apply(
        "e"->expString,
        "inputs"-> fi.inputsWithAliases.map(p => ujson.Obj.apply("name"->p._1, "alias"->p._2.fold(ujson.Null)(ujson.Str(_)), "type"->p._3.toString)),
        "output" -> fi.output.toString(),
        "imports" -> fi.imports,
      )
    })

  def toJSON(fi: RTFunctionInfo, indent: Int = -1)(using dataModel: luego.types.DataModel, runtimePath: os.Path):String =
    given expRW:IRReadWrite = new IRReadWriteUPickle(dataModel, runtimePath)
    given Writer[RTFunctionInfo] = fiWriter(using indent, expRW)
    write(fi)

  def toBinary(fi: RTFunctionInfo, indent: Int = -1)(using dataModel: luego.types.DataModel, runtimePath: os.Path):Array[Byte] =
    given expRW:IRReadWrite = new IRReadWriteUPickle(dataModel, runtimePath)
    given Writer[RTFunctionInfo] = fiWriter(using indent, expRW)
    writeBinary(fi)

  /**
   * With trace=true, uPickle's error message shows where in the JSON parsing failed; the error is
   * printed between dashed lines and returned in the Left.
   */
  def readFun(jsonStr: String)(using dataModel: luego.types.DataModel, runtimePath: os.Path): Either[ErrorReadingDecisionInfo, RTFunctionInfo]  =
    given Reader[RTFunctionInfo] = fiReader
    try
      val fi: RTFunctionInfo = read(jsonStr, trace=true)
      Right(fi)
    catch
      case e: Throwable =>
        println("-"*10)
        println("Exception while parsing IR exp " + e.getMessage)
        e.printStackTrace()
        println("-"*10)
        Left(ErrorReadingDecisionInfo(e))

  /**
   * Handles the bytes made by toBinary and reports errors the same way as readFun.
   */
  def readBinaryFun(bin: Array[Byte])(using dataModel: luego.types.DataModel, runtimePath: os.Path): Either[ErrorReadingDecisionInfo, RTFunctionInfo]  =
    given Reader[RTFunctionInfo] = fiReader
    try
      val fi: RTFunctionInfo = readBinary(bin, trace=true)
      Right(fi)
    catch
      case e: Throwable =>
        println("-"*10)
        println("Exception while parsing IR exp " + e.getMessage)
        e.printStackTrace()
        println("-"*10)
        Left(ErrorReadingDecisionInfo(e))

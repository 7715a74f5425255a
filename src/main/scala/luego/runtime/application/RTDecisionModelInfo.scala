/*
 * Describes a decision model's entry point (root node name, typed inputs with optional aliases,
 * output type and imported module names) and converts it to and from JSON text or upickle binary.
 * The reader resolves type names through the DataModel's type package list, while the writer emits
 * them with LGType.toString, so a round trip relies on the two agreeing. Read failures are printed
 * and returned as Left.
 */
package luego.runtime.application

import luego.runtime.execlogic.{IRReadWrite, IRReadWriteUPickle}
import luego.runtime.values.ErrorReadingDecisionInfo
import luego.types.{DataModel, LGType}

case class RTDecisionModelInfo(
    rootNode          :      String,
    inputsWithAliases : Seq[(String, Option[String], LGType)], // (name, alias, type)
    output            : LGType,
    imports           : Seq[String] // name of modules to import
) extends RTExecArtefactInfo:
    /**
     * Drops the alias from each input, keeping (name, type) pairs in their original order.
     */
    val inputs:Seq[(String, LGType)] = inputsWithAliases.map(t => (t._1, t._3))

object RTDecisionModelInfo:
    import upickle.default.*

    def dmiReader(using dataModel: DataModel): Reader[RTDecisionModelInfo] = reader[ujson.Value].map[RTDecisionModelInfo]{
        jsonValue =>
            println(s"jsonValue for dmi = ${jsonValue}")
            // (name, alias, type name)
            val namedInputs =
                jsonValue.obj("inputsWithAliases").arr.map{ e =>
                    val alias = e.obj("alias")
                    val aliasOpt =
                        // A JSON null alias becomes None; any other non-string value makes .str
                        // throw, which readDM or readBinaryDM turns into a Left.
                        if alias == ujson.Null then None else Some(e.obj("alias").str)
                    (e.obj("name").str, aliasOpt, e.obj("type").str)
                }.toSeq

            val inputs:Seq[(String, Option[String], LGType)] =
                namedInputs.map{ pair =>
                    // typeFromString yields an Either; an unresolvable type name makes
                    // toOption.get throw, ending the read with a Left.
                    val paramTypeRes = LGType.typeFromString(pair._3)(using summon[DataModel].typePackageList.toSeq)
                    (pair._1, pair._2, paramTypeRes.toOption.get)
                }
            val output = LGType.typeFromString(jsonValue.obj("output").str)(using summon[DataModel].typePackageList.toSeq).right.get
            val imports = jsonValue.obj("imports").arr.map(e => e.str).toSeq
            val rootNode = jsonValue.obj("rootNode").str
            RTDecisionModelInfo(rootNode, inputs, output, imports)
    }

    /**
     * None aliases are written as JSON null, which is the case the reader checks for.
     */
    def dmiWriter(using indent: Int, expRW: IRReadWrite)(using dataModel: DataModel): Writer[RTDecisionModelInfo] = writer[ujson.Value].comap{ dmi =>
        ujson.Obj(
            "rootNode"  -> ujson.Str(dmi.rootNode),
            "inputsWithAliases" -> ujson.Arr(
                dmi.inputsWithAliases.map(p =>
                    ujson.Obj("name" -> ujson.Str(p._1),
                        "alias" -> p._2.fold(ujson.Null)(a => ujson.Str(a)),
                        "type" -> ujson.Str(p._3.toString)
                    )
                )*
            ),
            "output" -> ujson.Str(dmi.output.toString),
            "imports" -> ujson.Arr(dmi.imports.map(s => ujson.Str(s))*)
        )
    }

    /**
     * Supplies the givens dmiWriter asks for, including an IRReadWriteUPickle built from the data
     * model and runtime path, then serializes with that writer.
     */
    def toJSON(dmi:RTDecisionModelInfo, indent:Int = -1)(using dataModel: DataModel, runtimePath: os.Path): String =
        given Int = indent
        given IRReadWrite = IRReadWriteUPickle(summon[DataModel], summon[os.Path])
        given Writer[RTDecisionModelInfo] = dmiWriter
        write(dmi)

    /**
     * Encodes the same JSON-shaped tree that dmiWriter builds, as MessagePack bytes instead of
     * text.
     */
    def toBinary(dmi:RTDecisionModelInfo, indent:Int = -1)(using dataModel: DataModel, runtimePath: os.Path):Array[Byte] =
        given Int = indent
        given IRReadWrite = IRReadWriteUPickle(summon[DataModel], summon[os.Path])
        given Writer[RTDecisionModelInfo] = dmiWriter
        writeBinary(dmi)

    def readDM(jsonStr:String)(using dataModel:DataModel, runtimePath:os.Path):Either[ErrorReadingDecisionInfo, RTDecisionModelInfo] =
        given Reader[RTDecisionModelInfo] = dmiReader
        try
            // trace = true makes upickle include the path of the failing element in the exception.
            val exp = read[RTDecisionModelInfo](jsonStr, trace = true)
            Right(exp)
        catch
            // Catches every Throwable, including missing keys, wrong JSON kinds and unresolved
            // types, so callers only see a Left.
            case e:Throwable =>
                println("-"*10)
                println(s"Exception while parsing IR exp ${e.getMessage}")
                e.printStackTrace()
                println("-"*10)
                Left(ErrorReadingDecisionInfo(e))

    /**
     * Same flow as readDM, with the reader applied to binary input.
     */
    def readBinaryDM(bin:Array[Byte])(using dataModel:DataModel, runtimePath:os.Path):Either[ErrorReadingDecisionInfo, RTDecisionModelInfo] =
        given Reader[RTDecisionModelInfo] = dmiReader
        try
            val fi = readBinary[RTDecisionModelInfo](bin, trace = true)
            Right(fi)
        catch
            case e:Throwable =>
                println("-"*10)
                println(s"Exception while parsing IR exp ${e.getMessage}")
                e.printStackTrace()
                println("-"*10)
                Left(ErrorReadingDecisionInfo(e))

/*
 * Loads compiled decisions from a runtime directory, evaluates them against JSON inputs and turns
 * missing inputs into questions with input constraints. One DataModel is shared by every call: the
 * built-in function packages are added at construction, and a decision's own type package is
 * parsed from its datatypes.bbdm when the model lacks it. Each entry point maps a dotted decision
 * name to a folder. It treats function.lbc there as a single function, or else _decisionmodel.lbc
 * as a decision model whose nodes are the other .lbc files, read lazily. Per-language datatypes
 * JSON files supply question wording.
 */
package luego.runtime.application

import luego.funlibs.{LGDatePackage, LGFinancePackage, LGListPackage, LGMathPackage, LGTextPackage}
import luego.runtime.execlogic.{Exp, IRReadWriteUPickle}
import luego.runtime.interpret.{LazyContext, LazyExpRetriever, LocalRuntimeContext, LuegoInterpreter, NoContext, RuntimeEvalContext, SystemRuntimeContext, SystemVars}
import luego.runtime.results.MissingElt
import luego.runtime.values.{DecisionNotFoundAtRuntime, EntityVal, MultipleInputErrors, PreEvaluationError, StructVal, ValueReadUJson, ValueWrite}
import luego.types.{ConstrainedNumType, ConstrainedTextType, DataModel, EntityType, LGType, NumBound, ObjType, StringEnumType, StructType, TypesReadWrite, WrapperType}
import luego.utils.TextUtils
import os.Path
import ujson.Obj

/**
 * All decision folders, package folders and .lbc files are resolved under runtimePath.
 */
class LuegoRunner(val runtimePath: os.Path) {

  /**
   * Shared by every evaluation and payload call, so packages read during one call stay visible to
   * later calls on the same runner.
   */
  val dataModel = new DataModel()

  dataModel.addTypePackage(LGTextPackage.textPack)
  dataModel.addTypePackage(LGDatePackage.datePack)
  dataModel.addTypePackage(LGListPackage.listPack)
  dataModel.addTypePackage(LGMathPackage.mathPack)
  dataModel.addTypePackage(LGFinancePackage.finPack)

  /**
   * Returns the type name shown for an input plus any restrictions. An enum uses each value as
   * both label and value, and constrained text and numbers copy their optional bounds. Object,
   * wrapper and basic types get a name but no restrictions. Enums and constrained text report
   * "Text", while a constrained number reports its underlying type's name.
   */
  def restrictionsForType(t: LGType, appDirPath: Path, language: String): (String, Option[DataRestrictions]) = {
    t match {
      case st: StringEnumType =>
        val valuePairs: Seq[LabelValuePair] = st.values.map(s => LabelValuePair(s, s))
        val enumRestrictions = EnumRestrictions(valuePairs)
        ("Text", Some(DataRestrictions(Some(enumRestrictions))))
      case cst: ConstrainedTextType =>
        ("Text", Some(DataRestrictions(text = Some(TextRestrictions(cst.minLengthOpt, cst.maxLengthOpt, cst.regexOpt)))))
      case cnt: ConstrainedNumType =>
        (cnt.underlying.name, Some(DataRestrictions(numeric = Some(NumericRestrictions(cnt.minOpt, cnt.maxOpt, cnt.stepOpt)))))
      case ot: ObjType =>
        ("Object", None)
      case wt: WrapperType =>
        (wt.underlying.name, None)
      case bt: luego.types.BasicTypeC =>
        (bt.name, None)
      case _ => (t.name, None)
    }
  }

  /**
   * Produces a JSON fragment that starts with a comma so it can be spliced after an existing
   * property inside an object. For other types it returns "", so splicing adds nothing.
   */
  def restrictionStringForType(t: LGType, appDirPath: Path, language: String): String = {
    t match {
      case st: StringEnumType =>
        val valuePairs: Seq[LabelValuePair] = st.values.map(s => LabelValuePair(s, s))
        val enumRestrictions = EnumRestrictions(valuePairs)
        // Labels and values go through ujson.write, so quotes and backslashes in enum values are
        // escaped. A value a"b becomes "a\"b".
        s""",
         |  "restriction": {
         |    "type": "enum",
         |    "possibleValues": [${valuePairs.map(pair => s"""{"label":${ujson.write(ujson.Str(pair.label))},"v":${ujson.write(ujson.Str(pair.value))}}""").mkString(", ")}]
         |  }
         |""".stripMargin
      case cst: ConstrainedTextType =>
        // An absent length interpolates as null (orNull), and an absent regex is written as null
        // explicitly. The fragment thus stays valid JSON either way.
        s""",
         |  "restriction": {
         |    "type": "text",
         |    "minLength": ${cst.minLengthOpt.orNull},
         |    "maxLength": ${cst.maxLengthOpt.orNull},
         |    "regex": ${cst.regexOpt.fold("null")(r => ujson.write(ujson.Str(r)))}
         |  }
         |""".stripMargin
      case cnt: ConstrainedNumType =>
        // A bound is written as in the type package: {"v": "<value>", "exclusive": <bool>}.
        val bound = (b: NumBound) => ujson.write(ujson.Obj("v" -> String.valueOf(b.value), "exclusive" -> b.exclusive))
        s""",
         |  "restriction": {
         |    "type": "numeric",
         |    "underlying": "${cnt.underlying.name}",
         |    "min": ${cnt.minOpt.fold("null")(bound)},
         |    "max": ${cnt.maxOpt.fold("null")(bound)},
         |    "step": ${cnt.stepOpt.orNull}
         |  }
         |""".stripMargin
      case _ => ""
    }
  }

  /**
   * Builds the question for one missing member. Wording comes from appDirPath/<package
   * folders>/datatypes_<language>.json when that file exists, and from the member name otherwise.
   */
  def enrichedMissingElement(appDirPath: Path, me: MissingElt, language: String): EnrichedMissingElement = {
    // Used as the fallback text and inside the default question.
    val nlElement = TextUtils.camelCaseToWordsLower(me.member)
    // The target type name must contain a dot, because lastIndexOf returns -1 otherwise and
    // substring(0, -1) throws. For a.b.Person the package is a.b.
    val packageName = me.targetObjectType.name.substring(0, me.targetObjectType.name.lastIndexOf("."))

    // With language en, package a.b resolves to a/b/datatypes_en.json under appDirPath.
    val naturalLanguagePath = appDirPath / os.RelPath(packageName.replaceAll("\\.", "/")) / os.RelPath(s"datatypes_$language.json")
    val defaultQuestion = s"what is the $nlElement?"
    val (nlQuestion, nlText, nlInfo) = if (os.exists(naturalLanguagePath)) {
      val jsonStr = os.read(naturalLanguagePath)
      // The file's top level must be a JSON object; .obj throws on anything else.
      val jsonObj = Obj.from(ujson.read(jsonStr).obj)

      // The simple name after the last dot, e.g. Person for a.b.Person, keys the top level of the
      // file.
      val typeName = me.targetObjectType.name.substring(me.targetObjectType.name.lastIndexOf(".") + 1, me.targetObjectType.name.length)

      // The lookup is file[typeName][member], and either level missing or not an object falls back
      // to defaults.
      jsonObj.value.get(typeName) match {
        case Some(tObj: Obj) =>
          tObj.value.get(me.member) match {
            case Some(mObj: Obj) =>
              // The "txt" and "info" entries must be JSON strings when present, since .str throws
              // otherwise.
              val txt = mObj.value.get("txt").map(t=>t.str)
              val infoTooltip = mObj.value.get("info").map(t=>t.str)
              (mObj.value.get("q").fold(s"what is the ${txt.getOrElse(nlElement)}?")(q=>q.str), txt.getOrElse(nlElement), infoTooltip)
            case _ => (defaultQuestion, nlElement, None)
          }
        case _ => (defaultQuestion, nlElement, None)
      }
    } else (defaultQuestion, nlElement, None)

    // appDirPath and language are passed through but the restriction is chosen by member type
    // alone.
    val (underlyingType, restrictions) = restrictionsForType(me.memberType, appDirPath, language)

    EnrichedMissingElement(me, nlText, nlQuestion, nlInfo, underlyingType, restrictions)
  }

  def explain(decisionName: String, jsonParamsString: String, language: String): Either[PreEvaluationError, Seq[(String, luego.runtime.results.Result[_], luego.types.LGType)]] = ???

  /**
   * Returns a JSON object skeleton of the decision's inputs for a caller to fill in. Struct and
   * concrete entity inputs get their default values serialised, and every other input gets an
   * empty string.
   */
  def initialPayload(decisionName: String): Either[PreEvaluationError, String] = {
    // For a.b.Decide the package is a.b.
    val parts = decisionName.split("\\.").toList
    val packageName = parts.take(parts.length - 1).mkString(".")
    val simpleDecisionName = parts.last

      val pack = dataModel.getTypePackage(packageName) match {
        case Some(p) => p
        case None =>
          // Reading throws if the package file is absent, rather than returning a Left.
          val binPackPath = runtimePath / os.RelPath(packageName.replace(".", "/")) / "datatypes.bbdm"
          println(s"Reading luego package $packageName in binary format from $binPackPath")
          val packBytes = os.read.bytes(binPackPath)
          val parsedPack = TypesReadWrite.parseBinary(packBytes)(using dataModel, runtimePath)
          println("Data model packages: " + dataModel.typePackageList.map(_.name).mkString(", "))
          parsedPack
      }

    // A folder holding function.lbc is handled as a function even if _decisionmodel.lbc is also
    // present.
    val functionPath = (runtimePath / os.RelPath(decisionName.replaceAll("\\.", "/"))) / "function.lbc"
    val dmPath = (runtimePath / os.RelPath(decisionName.replaceAll("\\.", "/"))) / "_decisionmodel.lbc"

    val valueW = ValueWrite(dataModel)
    if (os.exists(functionPath)) { // functions
      val fi = os.read.bytes(functionPath)

      RTFunctionInfo.readBinaryFun(fi)(using dataModel, runtimePath) match {
        case Left(err) => Left(err)
        case Right(info) =>
          val params = info.inputs.map{case (s,t)=>{
            val value = t match {
              case st: StructType => valueW.toJSON(StructVal(st), st)
              case et: EntityType if et.isConcrete => valueW.toJSON(EntityVal(et), et)
              // An empty JSON string. The trailing space is ordinary JSON whitespace.
              case _ => "\"\" "
            }

            "\"" + s + "\":" + value
          }

          }
          // Input names are wrapped in quotes without escaping.
          Right("{" + params.mkString(",") + "}")
      }

    } else if (os.exists(dmPath)) { // decision models
      println(s"Reading dmPath = $dmPath")
    val dmi = os.read.bytes(dmPath)
      RTDecisionModelInfo.readBinaryDM(dmi)(using dataModel, runtimePath) match {
        case Left(err) => Left(err)
        case Right(dmInfo) =>
          println(s"checking dmInfo.imports = ${dmInfo.imports}")

          println(s"declared inputs ${dmInfo.inputs}")

          val params = dmInfo.inputs.map{case (s,t)=>{
            val value = t match {
              case st: StructType => valueW.toJSON(StructVal(st), st)
              case et: EntityType if et.isConcrete => valueW.toJSON(EntityVal(et), et)
              case _ => "\"\" "
            }

            "\"" + s + "\":" + value
          }

          }
          Right("{" + params.mkString(",") + "}")
      }
    } else {
      // Neither compiled form exists under the decision's folder.
      Left(DecisionNotFoundAtRuntime(decisionName))
    }
  }

  def evaluate(decisionName: String, jsonParamsString: String, language: String): Either[PreEvaluationError, (luego.runtime.results.Result[_], luego.types.LGType)] = {
    // The parameters must parse to a JSON object at the top level; ujson throws otherwise.
    val jsonParams = Obj.from(ujson.read(jsonParamsString).obj)

    evaluate(decisionName, jsonParams, language)
  }

  /**
   * Ensures the package is loaded, then runs the function or decision model found under the
   * decision's folder. It returns the result with the declared output type, or a Left for
   * unreadable binaries, invalid inputs or a missing decision.
   */
  def evaluate(decisionName: String, jsonParams: Obj, language: String): Either[PreEvaluationError, (luego.runtime.results.Result[_], luego.types.LGType)] = {
    val parts = decisionName.split("\\.").toList
    val packageName = parts.take(parts.length - 1).mkString(".")
    val simpleDecisionName = parts.last

    val pack = dataModel.getTypePackage(packageName) match {
      case Some(p) => p
      case None =>
        val binPackPath = runtimePath / os.RelPath(packageName.replace(".", "/")) / "datatypes.bbdm"
        println(s"Reading luego package $packageName in binary format from $binPackPath")
        val packBytes = os.read.bytes(binPackPath)
        val parsedPack = TypesReadWrite.parseBinary(packBytes)(using dataModel, runtimePath)
        println("Data model packages: " + dataModel.typePackageList.map(_.name).mkString(", "))
        parsedPack
    }

    val functionPath = (runtimePath / os.RelPath(decisionName.replaceAll("\\.", "/"))) / "function.lbc"
    val dmPath = (runtimePath / os.RelPath(decisionName.replaceAll("\\.", "/"))) / "_decisionmodel.lbc"

    if (os.exists(functionPath)) { // functions
      val fi = os.read.bytes(functionPath)

      RTFunctionInfo.readBinaryFun(fi)(using dataModel, runtimePath) match {
        case Left(err) => Left(err)
        case Right(funInfo) =>
          val valueRW = ValueReadUJson(dataModel)

          // Input errors are collected by readInputs and returned together. The early return
          // leaves evaluate straight from inside the match.
          val paramValues = valueRW.readInputs(jsonParams, funInfo.inputs) match {
            case Left(ies) => return Left(MultipleInputErrors(ies))
            case Right(values) => values
          }
          // the body was type-checked with the aliases in scope: each is bound to its input's value
          val aliasValues = funInfo.inputsWithAliases.flatMap(ip => ip._2.map(alias => (alias, paramValues.toMap.apply(ip._1))))

          // Aliases sit beside the inputs in one local context over the system variables. For
          // input applicant with aliases a and app, all three names bind the same value.
          val sv = SystemVars(language)
          implicit lazy val runtimeEvalContext: RuntimeEvalContext = LocalRuntimeContext(SystemRuntimeContext(sv), (paramValues ++ aliasValues)*)

          // NoContext means no lazily loaded nodes: the function body is the whole expression.
          val interpreter = new LuegoInterpreter(NoContext, dataModel, runtimePath)

          val evalResult = interpreter.evaluate(funInfo.e)

          Right((evalResult, funInfo.output))
      }
    } else if (os.exists(dmPath)) { // decision models
      println(s"Reading dmPath = $dmPath")
      val dmi = os.read.bytes(dmPath)

      RTDecisionModelInfo.readBinaryDM(dmi)(using dataModel, runtimePath) match {
        case Left(err) => Left(err)
        case Right(dmInfo) =>
          println(s"checking dmInfo.imports = ${dmInfo.imports}")
          println(s"declared inputs ${dmInfo.inputs}")
          println(s"jsonParams $jsonParams")

          val valueRW = ValueReadUJson(dataModel)
          val irRW = new IRReadWriteUPickle(dataModel, runtimePath)

          // Parameters are read against the model's declared inputs, so unknown or invalid entries
          // surface here as MultipleInputErrors.
          val paramValues = valueRW.readInputs(jsonParams, dmInfo.inputs) match {
            case Left(err) => return Left(MultipleInputErrors(err))
            case Right(values) => values
          }

          // Passed to the interpreter alongside the aliases. It is also used to look up each
          // aliased input, where .get throws if the input is not among the read values.
          val topParams = paramValues.toMap

          // just select and reshape (but not typecheck) the aliased parameters
          val aliases = dmInfo.inputsWithAliases.flatMap(ip=>{
            ip._2.map(alias=>{
              (alias, topParams.get(ip._1).get)
            })
          }).toList

          // The language argument gives the system variables, as on the function path.
          implicit val src: SystemRuntimeContext = SystemRuntimeContext(systemVars = SystemVars(language))

          // function.lbc cannot exist in this folder, since that case is taken by the first
          // branch, so every .lbc found is either the model file or a node.
          val dmFolderPath = runtimePath / os.RelPath(decisionName.replaceAll("\\.", "/"))
          println(s"dmFolderPath = ${dmFolderPath.toString}")

          // os.walk is recursive, so .lbc files in subfolders count as nodes too. Any name
          // beginning _decisionmodel is skipped.
          val nodePaths = os.walk(dmFolderPath).filter(path => {
            val last = path.segments.toList.last
            !last.startsWith("_decisionmodel") && last.matches(".*\\.lbc")
          })

          // A node's name is its file name without the extension, so score.lbc becomes score.
          // Files with the same name in different subfolders collapse into one map entry.
          val expressionMap: Map[String, LazyExpRetriever] = nodePaths.map(path => {
            val last = path.segments.toList.last
            val nodeName = last.substring(0, last.lastIndexOf("."))

            (nodeName, LazyExpRetriever(path.toIO, irRW))
          }).toMap

          // The interpreter gets the node retrievers, the input names and the root node as the
          // starting list.
          val lazyContext = LazyContext(expressionMap, dmInfo.inputs.map(t => t._1).toList, List(dmInfo.rootNode))

          val interpreter = new LuegoInterpreter(lazyContext, dataModel, runtimePath)

          // The root node is read eagerly from the top of the decision folder, e.g. rootNode
          // result gives result.lbc there. Other nodes are left to the lazy context.
          val nodePath = runtimePath / os.RelPath(decisionName.replaceAll("\\.", "/") + "/" + dmInfo.rootNode + ".lbc")

          println(s"LuegoRunner - About to evaluate exp from root node = ${dmInfo.rootNode} at $nodePath")
          val nodeBinary = os.read.bytes(nodePath)

          // A malformed root binary ends evaluation with the reader's error.
          val e: Exp = irRW.readBinaryExp(nodeBinary) match {
            case Right(e) => e
            case Left(err) => return Left(err)
          }

          // Parameters and aliases are passed explicitly here, unlike the function path, and the
          // system-variable context is passed with using.
          Right((interpreter.evaluate(e)(topParams, aliases)(using src), dmInfo.output))
      }

    } else {
      // Neither compiled form exists under the decision's folder.
      Left(DecisionNotFoundAtRuntime(decisionName))
    }
  }
}

/*
 * Builds a Luego application from its source tree and writes the runtime artifacts into
 * target/luego. buildFromSource reads the application definition and hands it to build. build
 * turns the type package files into one DataModel through buildDataModel, which runs buildPass1,
 * buildPass2 and buildPass3 in that order on the same mutable DataModel; each pass looks up what
 * the previous one created. Next, every function and decision model YAML file is decoded and
 * resolved against that model, and DecisionBuilder compiles them. Type files, language resources,
 * the OpenAPI spec and build info are then written, and zipVersion packages the version. The case
 * classes at the end are the YAML decoding targets for functions and decision models.
 */
package luego.build.application

import java.io.File
import java.time.LocalDateTime

import cats.syntax.either._
import io.circe.Json
import io.circe.generic.extras.Configuration
import io.circe.generic.extras.auto._
import io.circe.yaml
import io.circe.yaml.syntax._
import io.circe.parser.parse
import luego.build._
import luego.build.decisions.{ADecision, AndGoal, AtLeastNGoal, ComputeNode, DTDecisionModel, DTFunction, DecisionNode, InfoNode, OrGoal}
import luego.build.openapi.OpenApiGenerator
import luego.build.parsing.LuegoAst._
import luego.build.parsing.{ParseError, ParseSuccess}
import luego.build.semantic.{ExpressionAnalyzer, TypeContext}
import luego.build.transform.{LuegoOptimizer, Transformer}
import luego.funlibs.{LGListPackage, LGMathPackage, LGTextPackage}
import luego.parsers.LuegoParser
import luego.runtime.application.{LuegoAppInfo, RTApplication}
import luego.runtime.execlogic.Exp
import luego.runtime.openapi.OpenAPI3Yaml
import luego.types._
import luego.utils.FileUtils
import luego.utils.functional.scalaz.ApplicativeHelper
import os.{Path, RelPath}
import scalaz.{Failure, NonEmptyList, Success, ValidationNel}

import scala.collection.mutable
import scala.collection.mutable.ListBuffer

/**
 * With withDefaults, circe generic-extras auto derivation fills absent YAML keys from the case
 * class defaults below; for example, a function file with no imports key decodes to List.empty
 * instead of failing to decode.
 */
implicit val customConfig: Configuration = Configuration.default.withDefaults

object LuegoAppBuilder {

  /**
   * Recursively removes only <applicationPath>/target/luego and leaves the rest of target alone;
   * when that folder is absent it just prints a message.
   */
  def clean(applicationPath: os.Path): Unit = {
    val targetLuegoPath = applicationPath / "target" / "luego"
    if (os.exists(targetLuegoPath)) {
      println(s"Deleting folder $targetLuegoPath")
      os.remove.all(targetLuegoPath)
    } else {
      println(s"No folder to delete at " + targetLuegoPath)
    }
  }

  /**
   * Reads src/main/luego/luego.application.yaml and decodes it as LuegoAppInfo. A YAML syntax
   * error or a decoding failure is thrown as an exception rather than returned. leftMap widens the
   * parsing failure to io.circe.Error so that flatMap can chain the decoding failure.
   */
  def getLuegoAppInfo(applicationPath: os.Path): LuegoAppInfo = {

    val applicationSrcPath = applicationPath / "src" / "main"

    val applicationYaml = applicationSrcPath / "luego" / "luego.application.yaml"

    val appYamlContent = os.read(applicationYaml)

    yaml.parser.parse(appYamlContent)
      .leftMap(err => err: io.circe.Error)
      .flatMap(_.as[LuegoAppInfo])
      .valueOr(throw _)
  }

  /**
    * Reads the application found under src/main and builds it. A configuration that cannot be read fails the build
    * with an ApplicationDefinitionFileError.
    */
  def buildFromSource(applicationPath: os.Path, withPositions: Boolean): ValidationNel[BuildError, RTApplication] = {

    // The reader is given src/main, not the application root.
    val luegoAppRes = DTLuegoApp.readDTLuegoApp(applicationPath / "src" / "main")

    luegoAppRes match {
      case Failure(s) =>
        // Each configuration message becomes one ApplicationDefinitionFileError; the ascription
        // widens the list to BuildError to match the result type.
        Failure(s.map(msg => ApplicationDefinitionFileError(msg): BuildError))

      case Success(luegoApp) =>
        println("App configuration has been read successfully")
        println("----------- COMPILE* -----------------------")
        build(luegoApp, withPositions)
    }
  }

  /**
   * When the data model fails, its errors are the result and nothing is written under target.
   * Otherwise decisions are built and files are written, and the result depends on
   * DecisionBuilder. Exceptions from file reads, YAML decoding or Option.get inside the loop
   * propagate out of build instead of becoming a Failure.
   */
  def build(appInfo: DTLuegoApp, withPositions: Boolean): ValidationNel[BuildError, RTApplication] = {

    val dmRes: ValidationNel[BuildError, DataModel] = buildDataModel(appInfo, withPositions)

    dmRes match {
      case f@Failure(err) =>
        println(s"Parsing errors: $f")
        f.coerceSuccess

      case Success(dataModel) =>

        println("======")
        println(s"Build functions and decision models: ${appInfo.functionPaths.mkString(",\n")}")

        // Paths are processed in reverse of functionPaths. A path ending in .fun.yaml becomes a
        // DTFunction; any other path is decoded as a decision model.
        val decisions: Seq[ADecision] = appInfo.functionPaths.reverse.map(funPath => {

          if (funPath.toString().endsWith(".fun.yaml")) {
            // function
            println(s"About to load and build function ${funPath.toString()}")

            val funContent = os.read(funPath)

            val funInfo = yaml.parser.parse(funContent)
              .leftMap(err => err: io.circe.Error)
              .flatMap(_.as[LuegoFunInfo])
              .valueOr(throw _)

            // The name is the file name up to its first dot, so "score.fun.yaml" gives "score".
            val name = {
              val lastSegment = funPath.segments.toSeq.last
              lastSegment.substring(0, lastSegment.indexOf("."))
            }

            // The package name is the folders between sourcePath and the file, joined by dots. For
            // example, <sourcePath>/credit/rules/score.fun.yaml gives "credit.rules", and a file
            // directly in sourcePath gives "".
            val packageName: String =  funPath.segments.toSeq.drop(appInfo.sourcePath.segments.length).dropRight(1).mkString(".")

            println(s"packageName = $packageName")

            println(s"--- parsed ADT from function yaml - name = $name")
            println(funInfo)
            println(s"typePackages = ${dataModel.typePackageList.map(x => x.name)}")

            // how to get a TypePackage
            val pack = dataModel.getTypePackage(packageName).get

            // The output and each input type are looked up by name in the data model; an unknown
            // name throws NoSuchElementException from .get.
            val outputType: LGType = dataModel.getTypeByName(funInfo.output).get

            val inputParamsWithAliases: List[(String, Option[String], LGType)] = funInfo.inputs.map(i => (i.name, i.alias, dataModel.getTypeByName(i.`type`).get))
            // Each import is cut at its last dot to get a package name, so "a.b.C" gives "a.b"; an
            // entry must contain a dot, otherwise substring(0, -1) throws. Registered library
            // packages are checked before the application's own packages, and the whole package is
            // imported with "*".
            val imports = funInfo.imports.map(i => {
              val packName = i.substring(0, i.lastIndexOf("."))
              println(s">>> function $name import $i, packName = $packName")
              val aPackage = TypePackageRegistry.registeredPackages.get(packName).orElse( dataModel.getTypePackage(packName))
              println(s">>> aPackage $aPackage")
              (aPackage.get, "*") // or get specific types
            })
            // The file path is passed along as the location of the function.
            DTFunction(
              name
              , funInfo.description
              , funInfo.exposable
              , pack
              , dataModel
              , outputType
              , inputParamsWithAliases
              , imports
              , funInfo.definition
              , funInfo.usedDecisions
              , Some(funPath.toString())
            )
          } else {
            // decision model
            println(s"About to load and build decision model ${funPath.toString()}")

            val dmContent = os.read(funPath)

            // Decoding works as for functions: errors are thrown, and absent optional keys take
            // the DMInfo defaults.
            val dmInfo: DMInfo = yaml.parser.parse(dmContent)
              .leftMap(err => err: io.circe.Error)
              .flatMap(_.as[DMInfo])
              .valueOr(throw _)

            val name = {
              val lastSegment = funPath.segments.toSeq.last
              lastSegment.substring(0, lastSegment.indexOf("."))
            }

            val packageName: String =  funPath.segments.toSeq.drop(appInfo.sourcePath.segments.length).dropRight(1).mkString(".")

            println(s"packageName = $packageName")

            println(s"--- parsed ADT from decision model yaml - name = $name")
            println(dmInfo)
            println(s"typePackages = ${dataModel.typePackageList.map(x => x.name)}")

            // how to get a TypePackage
            val pack = dataModel.getTypePackage(packageName).get

            // Imports resolve as for functions: prefix before the last dot, library registry
            // first, then the data model.
            val imports = dmInfo.imports.map(i => {
              val packName = i.substring(0, i.lastIndexOf("."))
              println(s">>> function $name import $i, packName = $packName")
              val aPackage = TypePackageRegistry.registeredPackages.get(packName).orElse( dataModel.getTypePackage(packName))
              println(s">>> aPackage $aPackage")
              (aPackage.get, "*") // or get specific types
            })

            // build the nodes

            // need to go through the list of nodes and their children and link them together - allNodes contains a sequence
            // of parents first and then children, we reverse the list...
            val nodeMap = mutable.HashMap[String, DecisionNode]()

            // Reversing means every node listed in some dependsOn is built before the node that
            // depends on it. For example, graph [root dependsOn a, a] is processed as a then root,
            // so root finds a in nodeMap. A dependency must therefore appear after its dependent
            // in the YAML list.
            dmInfo.graph.reverse.foreach(nodeInfo => {

              val nodeName = nodeInfo.node
              val nodeType = nodeInfo.`type`

              // Children are resolved in dependsOn order, before the node's own output type is
              // checked.
              val children:List[DecisionNode] = nodeInfo.dependsOn.toList.map(nn => {
                nodeMap.get(nn) match {
                  case Some(c) => c
                  case None =>
                    println(s"Cannot find node '$nn' in node map")
                    ???
                }
              })

              // first parse the output
              dataModel.getTypeByName(nodeInfo.output) match {

                case Some(outputType) =>
                  // The node type must be one of Compute, Or, And, AtLeast or Info; any other value
                  // throws a MatchError. Only Compute reads body, and there it must be present; only
                  // AtLeast reads num.
                  val newNode = nodeType match {

                    case "Compute" =>
                      ComputeNode(nodeName, outputType, nodeInfo.body.get, imports, children)

                    case "Or" =>
                      OrGoal(nodeName, children)

                    case "And" =>
                      AndGoal(nodeName, children)

                    case "AtLeast" =>
                      AtLeastNGoal(nodeName, nodeInfo.num.get, children)

                    case "Info" =>
                      InfoNode(nodeName, nodeInfo.alias, outputType)
                  }

                  // A node is keyed by its name, so a later node with the same name replaces the
                  // earlier entry.
                  nodeMap.put(newNode.name, newNode)

                case None =>
                  println(s"Type ${nodeInfo}.output not found - used as output type of decision node $nodeName")
                  ???
              }

            })

            // rootNode must name a node of the graph; otherwise .get throws.
            val root = nodeMap.get(dmInfo.rootNode).get

            val outputNodes: List[DecisionNode] = Nil
            // Every InfoNode built from the graph becomes an input node, ordered by HashMap
            // iteration rather than graph order.
            val inputNodes = nodeMap.toList.map(_._2).collect{case i:InfoNode => i}

            DTDecisionModel(
                name
                , dmInfo.description
                , dmInfo.exposable
                , pack
                , dataModel
                , root
                , outputNodes
                , inputNodes
                , imports
                , dmInfo.usedDecisions
                , Some(funPath.toString())
            )
          }

        })

        // Three levels above sourcePath, then target/luego/app/<appId>/<appVersion>. Wrapping
        // appId and appVersion in RelPath lets each hold several segments.
        val runtimePath: os.Path = appInfo.sourcePath / os.up / os.up / os.up / "target" / "luego" / "app" / RelPath(appInfo.info.appId) / RelPath(appInfo.info.appVersion)

        // The folder must exist before DecisionBuilder runs, since it receives runtimePath as a
        // context parameter.
        FileUtils.createDirectoryIfNotExists(runtimePath.toString)

        // Decisions, data model and runtime path go in; the result is matched below only after
        // types and resources have been written.
        val rtDecisionService = DecisionBuilder.buildDecisionService(decisions)(using dataModel, runtimePath)

        println("======")

        // save types - one JSON, one YAML and one binary file per package
        dataModel.typePackageList.foreach(lp => {

          // Dots become folders, so package "credit.rules" is written to
          // <runtimePath>/credit/rules.
          val packPath: os.Path = runtimePath / RelPath(lp.name.replace(".", "/"))
          FileUtils.createDirectoryIfNotExists(packPath.toString())
          val packFile = new File(packPath.toString(), "datatypes.json")
          val packJsonString = TypesReadWrite.toJSON(lp, 2)(using dataModel, runtimePath)
          FileUtils.saveTextToFile(packJsonString, packFile)

          // The YAML is converted from the JSON text just produced; if that text does not parse,
          // Json.Null is written as YAML instead.
          val yamlString = parse(packJsonString).getOrElse(Json.Null).asYaml.spaces2

          val yamlFile = new File(packPath.toString(), "datatypes.yaml")
          FileUtils.saveTextToFile(yamlString, yamlFile)

          val packBinaryFile = new File(packPath.toString(), "datatypes.bbdm")
          val packBinary = TypesReadWrite.toBinary(lp)(using dataModel, runtimePath)
          FileUtils.saveBinaryToFile(packBinary, packBinaryFile)

        })

        // copy resources to target folder
        appInfo.naturalLanguageFilePaths.foreach(langFilePath => {

          val levelsUp = appInfo.sourcePath.segments.toSeq.size

          val relevantPart = langFilePath.segments.toSeq.drop(appInfo.sourcePath.segments.length).dropRight(1)

          os.copy.into(langFilePath, appInfo.sourcePath/os.up/os.up/os.up/"target"/"luego"/"app"/RelPath(appInfo.info.appId)/RelPath(appInfo.info.appVersion)/RelPath(relevantPart.mkString("/")), replaceExisting = true)

        })


        // Type files and resources are already on disk at this point whatever the outcome.
        rtDecisionService match {

          case Success(ds) =>

            // Failing models are only printed in red; they do not fail the build, and
            // RTApplication keeps them next to the working ones.
            if (ds.failingModels.nonEmpty) {
              println(scala.Console.RED + s"failing models: ${ds.failingModels.mkString(", ")}" + scala.Console.RESET)
            }
            // The supported languages are taken from the lang of each localized info entry.
            val rtApplication = RTApplication(appInfo.info.appId, dataModel, appInfo.info.localizedInfo.map(li => li.lang), ds.workingModels, ds.failingModels)

            // start writing the RT classes to target
            val specificAppTarget: os.Path = appInfo.sourcePath / os.up / os.up / os.up / "target" / "luego" / "app" / RelPath(appInfo.info.appId) / RelPath(appInfo.info.appVersion)
            // This is the same folder as runtimePath; makeDir.all accepts an existing folder.
            os.makeDir.all(specificAppTarget)

            // copy application info
            os.copy.into(appInfo.sourcePath / "luego.application.yaml", specificAppTarget, replaceExisting = true)

            // The version folder, the OpenAPI server info and the zip all use this same value.
            val appVersion = appInfo.info.appVersion

            // create OpenAPI
            val domain = appInfo.info.domain
            // Generates the spec for every model of rtApplication in the OpenAPI3Yaml format and
            // overwrites any earlier spec.
            val generatedOpenApiYaml = OpenApiGenerator.generate(domain, rtApplication, appVersion, OpenAPI3Yaml)
            os.write.over(specificAppTarget / "openapi-spec.yaml", generatedOpenApiYaml)

            // build_info.yaml records this tool version and the local time of the build.
            val luegoVersion: String = "0.9.0"
            // write build info
            os.write.over(specificAppTarget / "build_info.yaml",
                s"""---
                 |luego-version: $luegoVersion
                 |build-date: ${LocalDateTime.now().toString}
                 |""".stripMargin)

            // Written beside the version folder as app/<appId>/<appVersion>-info.yaml, which
            // zipVersion adds to the archive when present.
            os.write.over(specificAppTarget / os.up / RelPath(s"${appInfo.info.appVersion}-info.yaml"),
              s"""---
                 |build-date: ${LocalDateTime.now().toString}
                 |""".stripMargin)

            println("----------- PACKAGE -----------------------")

            // create complete package
            val targetDirPath = appInfo.sourcePath / os.up / os.up / os.up / "target"
            // Zips target/luego/app/<appId> for this version into target/luego/<appId>.zip.
            val appZipFile: Path = zipVersion(targetDirPath / "luego", appInfo.info.appId, appVersion)
            println(s"We have packaged $appZipFile")

            // Success is returned only after every file has been written; os calls that fail throw
            // instead.
            Success(rtApplication)

          // The decision service errors become the build result, while the files written above
          // stay in target.
          case f@Failure(err) => f.coerceSuccess
        }
    }
  }

  /**
   * Writes <targetLuegoPath>/<appId>.zip holding <appId>/<appVersion>/... and
   * <appId>/<appVersion>-info.yaml of this application only; an older zip is replaced, as os.zip
   * would add to it.
   */
  def zipVersion(targetLuegoPath: os.Path, appId: String, appVersion: String): os.Path = {
    // The zip is named after the application only, so each build of any version overwrites the
    // same archive.
    val zipPath = targetLuegoPath / RelPath(s"$appId.zip")
    // Removing first means the archive holds only the entries below.
    os.remove(zipPath)
    val appFolder = targetLuegoPath / "app" / RelPath(appId)
    val infoFile = appFolder / RelPath(s"$appVersion-info.yaml")
    // Maps the version folder to <appId>/<appVersion> inside the archive and adds the info file
    // when it exists. For appId "loan" and version "1.2", this gives loan/1.2/... and
    // loan/1.2-info.yaml; other versions under app/loan are left out.
    val entries = Seq(appFolder / RelPath(appVersion) -> os.sub / RelPath(appId) / RelPath(appVersion)) ++
      Option.when(os.exists(infoFile))(infoFile -> os.sub / RelPath(appId) / infoFile.last)
    os.zip(zipPath, entries.map(os.zip.ZipSource.fromPathTuple))
  }

  /**
   * Parses every type package file of the application, checks imports, then runs the three passes
   * on a fresh DataModel. Parse errors from all files are folded together before anything is
   * built.
   */
  def buildDataModel(appInfo: DTLuegoApp, withPositions: Boolean): ValidationNel[BuildError, DataModel] = {

    println(s"App source code folder = ${appInfo.sourcePath}")

    val typePackageValidations: Seq[ValidationNel[BuildError, TypePackageDefinition]] = appInfo.typePackagePaths.map(tpPath => {

      // The expected package name is derived from the file's path below sourcePath;
      // parseTypePackage fails when the declared name differs.
      val tpFQN: String = DTLuegoApp.typePackageFQName(tpPath, appInfo.sourcePath)

      val tpContent = os.read(tpPath)

      println(s"Parsing type package '$tpFQN'")

      LuegoAppBuilder.parseTypePackage(tpFQN, tpContent, Some(tpPath.toString()), withPositions)
    })

    val singleV = ApplicativeHelper.foldValidations(typePackageValidations)

    singleV match {

      case f@Failure(err) =>
        println(s"Parsing errors: $f")
        f.coerceSuccess

      case Success(typePackageDefinitions: List[TypePackageDefinition]) =>
        // list of type package definitions

        println("We have successfully parsed " + typePackageDefinitions.size + " type package(s)")

        val importPairs: Seq[(String, String)] = typePackageDefinitions.flatMap(tpd => {
          tpd.imports.map(imp => (tpd.name.fullName, imp.path.fullName))
        })

        println(s"importPairs: $importPairs")

        // An import is accepted when it names a package parsed in this batch or starts with
        // "luego.". Nothing else is checked for "luego." imports at this stage.
        val importErrors = importPairs.filter { case (typePackageName, importPath) => !typePackageDefinitions.exists(tp => tp.name.fullName == importPath) && !importPath.startsWith("luego.") }

        if (importErrors.nonEmpty) {
          println(s"Could not find imports: $importErrors")

          // One UnknownImport is created per failing import, keeping both the missing path and the
          // importing package.
          val unknownImports: Seq[UnknownImport] = importErrors.map(ie => UnknownImport(ie._2, ie._1))

      // The list is known to be non-empty here, so head and tail exist.
      Failure(NonEmptyList.fromSeq[BuildError](unknownImports.head, unknownImports.tail))

        } else {

          // building starts here
          val dataModel = new DataModel()

          // The passes are chained, so a failing pass stops the later ones and its errors become
          // the result.
          LuegoAppBuilder.buildPass1(dataModel, typePackageDefinitions) match {

            case Success(dm) =>

              LuegoAppBuilder.buildPass2(dataModel, typePackageDefinitions) match {

                case Success(dm) =>

                  LuegoAppBuilder.buildPass3(dataModel, typePackageDefinitions)

                case f@Failure(err) => f.coerceSuccess
              }

            case f@Failure(err) => f.coerceSuccess
          }
        }
    }
  }

  /**
    * Pass 1 - create the simple types: enumerations, wrapper types and constrained text and number types. Object types
    * are created and completed in the next passes.
    *
    * Note that we currently assume no inter-package dependencies - within such a dependency, a type in package A may
    * reference a type in B which in turn reference a type in A and this then requires a strict ordering on how packages
    * are built and also a 2-pass building at the level of a group of package. For example, if we consider both attribute
    * types and attribute constraints (through when clauses) there will be four passes: creation of types in both packages
    * and then creation of attributes & constraints in both packages (or when clauses in both packages if we omit attributes).
    *
    * @return a validation containing the data model or the build errors
    */
  def buildPass1(dataModel: DataModel, typePackageDefinitions: List[TypePackageDefinition]): ValidationNel[BuildError, DataModel] = {

    // Errors from every package and definition are gathered, so one run reports all problems of
    // this pass at once.
    val errors: mutable.ListBuffer[BuildError] = new mutable.ListBuffer[BuildError]()

    typePackageDefinitions.foreach(tpd => {

      // A package is created for each definition before its types are checked, so even a package
      // whose types all fail is present in the model.
      val typePackage = dataModel.newTypePackage(tpd.name.fullName)

      tpd.definitions.foreach( aType => {

        // The first definition with an id wins and later ones are reported. Object definitions
        // create nothing in this pass, so only simple types added earlier in this package count.
        if (typePackage.getDefinedType(aType.id).isDefined) {
          errors += DuplicateTypeName(typePackage.name, aType.id)
        } else {
          aType match {

            case EnumDefinition(id: String, ordered: Boolean, values, _) =>
              if (ordered) {
                typePackage.newOrderedEnumType(id, values)
              } else {
                typePackage.newEnumType(id, values)
              }

            case wt: WrapperTypeDefinition =>

              // The wrapped type must name a basic type; any other name, including a user type, is
              // reported.
              val wrappedTypeOpt: Option[BasicTypeC] = LGType.string2BasicType(wt.wrappedTypeName)

              wrappedTypeOpt match {

                case None  =>
                  errors += WrapperTypeOnNonBasicType(typePackage.name, aType.id, wt.wrappedTypeName, wt)

                case Some(basicTypeC) =>
                  // The ops declared with the type, or the default ones.
                  val ops = wt.opsControlOpt.getOrElse(defaultOpsControl)
                  wt.typePredicateOpt match {

                    case None =>
                      val nwt = WrapperType(typePackage, wt.id, basicTypeC, None, ops.opsWithUnderlying, ops.opsWithin, ops.unaryOps)
                      typePackage.addWrapperType(nwt)

                    case Some(predicate) =>

                      // The predicate variable is typed as the wrapped basic type, and only the
                      // text, math and list libraries are visible to the predicate, not the
                      // package's own types.
                      val gamma = TypeContext(Map(predicate.varId -> basicTypeC))

                      val importsDef = ImportsDef(List((LGTextPackage.textPack,"*"),(LGMathPackage.mathPack,"*"),(LGListPackage.listPack,"*")))

                      ExpressionAnalyzer.annotate(gamma, predicate.predicate)(using importsDef) match {

                        case Success(tast) =>

                          // Typed AST becomes IR and is then optimized; the stored PredicateDef
                          // keeps the source text beside the optimized expression.
                          val irExp: Exp = Transformer.transformRec(tast)

                          val optimizedExp = LuegoOptimizer.optimize(irExp)

                          val predicateDef = PredicateDef(predicate.varId, predicate.source, optimizedExp)

                          val nwt = WrapperType(typePackage, wt.id, basicTypeC, Some(predicateDef), ops.opsWithUnderlying, ops.opsWithin, ops.unaryOps)
                          typePackage.addWrapperType(nwt)

                        case f @ Failure(err) =>
                          // Analyzer errors are collected and the wrapper type is not added.
                          errors.appendAll(err.list.toList)
                      }
                  }
              }

            case ConstrainedTextTypeDefinition(id, minLengthStrOpt, maxLengthStrOpt, regexOpt, _) =>

              // Length strings are converted with toInt; a non-numeric value throws
              // NumberFormatException instead of being collected.
              val minLengthOpt = minLengthStrOpt.map( _.toInt)
              val maxLengthOpt = maxLengthStrOpt.map( _.toInt)

              // The regex is compiled only to validate it; the type stores the regex string, and
              // an invalid pattern is reported as InvalidRegexPattern with no type added.
              if (regexOpt.isEmpty) {
                typePackage.newConstrainedTextType(id, minLengthOpt, maxLengthOpt, regexOpt)
              } else {
                try {
                  val pattern = java.util.regex.Pattern.compile(regexOpt.get)
                  println(s"adding constrained text type $id to package ${typePackage.name}")
                  typePackage.newConstrainedTextType(id, minLengthOpt, maxLengthOpt, regexOpt)
                } catch { case exception: java.util.regex.PatternSyntaxException =>
                  println(s"could not add constrained text type $id to package ${typePackage.name}, wrong regex pattern: ${regexOpt.get}")
                  println(exception.getDescription())
                  errors.addOne(InvalidRegexPattern(regexOpt.get, id, aType))
                }
              }

            case ConstrainedNumTypeDefinition(id, numType, minOpt, maxOpt, stepOpt, _) =>

              // The base name must resolve to a NumericExt basic type. Bounds keep their exclusive
              // flag, so a minimum of "0" marked exclusive becomes NumBound(0, true); the step
              // also becomes a BigDecimal.
              LGType.string2BasicType(numType) match {
                case Some(numType1: NumericExt) =>
                  val minBoundOpt = minOpt.map(mb => NumBound(BigDecimal(mb.value), mb.exclusive))
                  val maxBoundOpt = maxOpt.map(mb => NumBound(BigDecimal(mb.value), mb.exclusive))
                  typePackage.newConstrainedNumType(id, numType1, minBoundOpt, maxBoundOpt, stepOpt.map(s => BigDecimal(s)))
                case _ =>
                  errors += GenericSemanticErrOnChunk(s"the constrained number type '$id' is defined on '$numType' instead of a numeric type", aType)
              }
            // Struct and entity types are created in buildPass2 and filled in buildPass3.
            case atd: ObjectTypeDefinition => () // process this in a next pass
          }
        }
      })
    })

    if (errors.isEmpty) {
      Success(dataModel)
    } else {
      println("Errors while building simple types: " + errors)
      Failure(NonEmptyList.fromSeq(errors.head, errors.tail.toSeq))
    }
  }

  /**
   * Wraps one semantic error in a single-element NonEmptyList so it fits any ValidationNel result
   * type.
   */
  private def failure[T](e: SemanticError): Failure[NonEmptyList[BuildError], T] =
    Failure(NonEmptyList[BuildError](e))

  /**
    * Pass 2 - creates the struct and entity types of every type package, without their members. A parent entity must
    * already exist when one of its subtypes is created.
    */
  def buildPass2(dataModel: DataModel, typePackageDefinitions: List[TypePackageDefinition]): ValidationNel[BuildError, DataModel] = {

    val errors: mutable.ListBuffer[BuildError] = new mutable.ListBuffer[BuildError]()

    // build struct and entity types - identify first struct types then entity types and potentially interface types
    typePackageDefinitions.foreach(tpd => {
      // The package exists because buildPass1 created one for every definition.
      val typePackage = dataModel.getTypePackage(tpd.name.fullName).get

      // Collects every id that another object type of this package names as its parent; such a
      // type is never made a struct.
      val objectParentIds = tpd.definitions.collect { case otd: ObjectTypeDefinition => otd }.flatMap(_.parentIdOpt)

      // The package's own types come first, then the text, math and list libraries; the same list
      // is used to classify member types.
      val importsDef = ImportsDef(List((typePackage, "*"), (LGTextPackage.textPack, "*"), (LGMathPackage.mathPack, "*"),(LGListPackage.listPack, "*")))
      // 1 - create a model instance for every object type, each parent before its children
      DataModelBuilder.parentsFirst(tpd).foreach {
        // parentsFirst makes the parent entity of a child already exist when the child is created.
        case otd: ObjectTypeDefinition =>
          otd.parentIdOpt match {
            case None =>

              // A root object type stays a struct only if it is not a parent and every member type
              // resolves to exactly one basic, string enum, constrained text or constrained number
              // type. Anything else makes it an entity, including an object type, an unknown name
              // or an ambiguous one. For example, a member of an object type Address turns its
              // owner into an entity.
              var isStruct: Boolean = !objectParentIds.contains(otd.id)

               otd.memberDefs.foreach(md => {

                 importsDef.getType(md.declaredTypeName) match {

                   case Seq(_:BasicTypeC) =>
                   case Seq(_:StringEnumType) =>
                   case Seq(_:ConstrainedTextType) =>
                   case Seq(_:ConstrainedNumType) =>
                   case other =>
                     isStruct = false
                 }
               })

              if (isStruct)
                typePackage.newStructType(otd.id)
              else
                typePackage.newEntityType(otd.id)

            case Some(parentId) =>
              // The parent is looked up only in the same package, among the entities already
              // created, which parentsFirst puts before their children.
              val potentialParent = typePackage.getEntityType(parentId)
              potentialParent match {
                case None => {
                  println(s"In definition ${typePackage.name}.${otd.id} the parent entity $parentId could not be found")
                  errors += ObjectParentTypeNotFound(tpd.name.fullName, otd.id, parentId)
                }
                case Some(parentEntity) =>
                  // A subtype is always created as an entity linked to its parent.
                  typePackage.newEntityType(otd.id, Some(parentEntity))
              }
          }
        case _ =>
      }
    })

    // Failure is returned only after every package has been processed.
    if (errors.nonEmpty) {
      Failure(NonEmptyList.fromSeq(errors.head, errors.tail.toList))
    } else {
      Success(dataModel)
    }
  }

  def buildPass3(dataModel: DataModel, typePackageDefinitions: List[TypePackageDefinition]): ValidationNel[BuildError, DataModel] = {

    val errors: ListBuffer[BuildError] = new ListBuffer[BuildError]()

    // add the members and the type predicates of struct and entity types
    typePackageDefinitions.foreach(tpd => {
      // Packages and their object types come from the earlier passes.
      val typePackage: LuegoPackage = dataModel.getTypePackage(tpd.name.fullName).get

      val importsDef = ImportsDef(List((typePackage, "*"), (LGTextPackage.textPack, "*"), (LGMathPackage.mathPack, "*"),(LGListPackage.listPack, "*")))

      // 2 - Add attributes

      tpd.definitions.foreach {
        case otd: ObjectTypeDefinition =>

          // The object type was created in buildPass2, so .get holds when that pass succeeded.
          val objectType = typePackage.getObjectType(otd.id).get
          otd.memberDefs.foreach( {
            case MemberDefinition(memberLeft, declaredTypeName, _) =>

                // The result depends on how many types the name matches. Exactly one object type
                // makes a relationship, and exactly one other type makes an attribute. No match
                // gives UnknownType, and several matches give AmbiguousTypeNameNoExp.
                importsDef.getType(declaredTypeName) match {

                  case Seq(targetType: ObjType) =>
                    // we are defining a relationship to an objtype
                    objectType match {
                      case entityType: EntityType =>
                        // The member is required only when its qualification is RequiredQualif.
                        entityType.addRelationship(memberLeft.id, memberLeft.relationshipEnumType, memberLeft.multiplicity, targetType, memberLeft.qualification == RequiredQualif)
                      case _ =>
                        // this should be impossible as only EntityTypes can have a MemberLeft that is a relationship
                        // src must be an EntityType if the member definition defines a relationship
                        println("Cannot add a relationship to a struct")
                        ???
                    }

                  case Seq(targetType) =>

                    // An abstract member is added without multiplicity or required flag and only
                    // on an entity.
                    if (memberLeft.qualification == AbstractQualif) {
                      objectType match {
                        case et : EntityType => et.addAbstractAttr(memberLeft.id, targetType)
                        case _ =>
                          println("Cannot define an abstract member on a struct")
                          ???
                      }
                    } else {
                      objectType.addAttribute(memberLeft.id, targetType, memberLeft.multiplicity, memberLeft.qualification == RequiredQualif)
                    }

                  case Seq() =>
                    println(s"type not found ${declaredTypeName}")
                    errors += UnknownType(declaredTypeName.toString(), Some(otd))

                  case other =>
                    println(s"ambiguous type name ${declaredTypeName}")
                    errors += AmbiguousTypeNameNoExp(declaredTypeName.toString(), other.toList)
                }

            case DerivedMemberDefinition(derivedAttributeName, declaredMemberTypeName, exp, expSource, _) =>
              // derived attribute
              DerivedMemberBuilder.buildFromAst(objectType, derivedAttributeName, None, exp, expSource, Some(declaredMemberTypeName.toString()))(importsDef) match {
                case Success(dmember) =>
                  objectType.addDerivedMember(dmember)

                case Failure(err) =>
                  errors ++= err.list.toList
              }
          })
          // errors is shared across all packages, so a type predicate is built only when no error
          // has occurred yet in the whole pass, including earlier types and packages.
          if (errors.isEmpty) {
            otd.typePredicate.foreach(tp => {
              // type predicates only see the library packages
              given ImportsDef = ImportsDef(List((LGTextPackage.textPack, "*"), (LGMathPackage.mathPack, "*"), (LGListPackage.listPack, "*")))

              // The predicate variable is bound to the object type itself, so the predicate can
              // read its members.
              val gamma = TypeContext(Map(tp.varId -> objectType))

              ExpressionAnalyzer.annotate(gamma, tp.predicate) match {
                case Success(tast) =>

                  val irExp: Exp = Transformer.transformRec(tast)

                  val optimizedExp = LuegoOptimizer.optimize(irExp)

                  // The optimized expression is stored together with its variable name on the
                  // object type.
                  objectType.setPredicate(tp.varId, optimizedExp)

                case Failure(err) =>
                  errors.appendAll(err.list.toList)
              }
            })
          }
        case _ =>
      }
    })

    if (errors.nonEmpty) {
      Failure(NonEmptyList.fromSeq(errors.head, errors.tail.toList))
    } else {
      Success(dataModel)
    }
  }

  /**
   * Parses one type package and requires the package name declared in the source to equal the
   * expected name. For example, a source declaring "credit.rules" checked against "credit.rule"
   * gives PackageNameDoesNotMatchFileName. Parser errors are converted to build errors labelled
   * "Type package <name>".
   */
  def parseTypePackage(name: String, source: String, fileLocation: Option[String], withPositions: Boolean): ValidationNel[BuildError, TypePackageDefinition] = {
      LuegoParser.parseTypeDeclarations(source, fileLocation, withPositions) match {

        case ParseSuccess(typePackageDef: TypePackageDefinition) =>

          if (typePackageDef.name.fullName != name) {
            failure(PackageNameDoesNotMatchFileName(typePackageDef.name.fullName, name))
          } else {
            Success(typePackageDef)
          }

        case er: ParseError =>
          LuegoBuildService.parseErrorToLocalFailureNEL(s"Type package $name", er)
      }
  }

  /**
    * Creates a DataModel
    * @param nameSourceList list of type package (tuple - name/YAML source)
    * @param importedPackageNames list of built-ins, i.e. libraries and type packages from other applications that are
    *                             imported by default (and do not need to be declared)
    */
  def buildDataModel(nameSourceList: List[(String /*package name*/, String /* source code */)], importedPackageNames: List[String], fileLocation: Option[String], withPositions: Boolean): ValidationNel[BuildError, DataModel] = {


     // Every source is parsed with the same fileLocation, and parse errors are folded together as
     // in the other buildDataModel.
     val typePackageValidations: List[ValidationNel[BuildError, TypePackageDefinition]] = nameSourceList.map(pair => parseTypePackage(pair._1, pair._2, fileLocation, withPositions))

      val singleV = ApplicativeHelper.foldValidations(typePackageValidations)

      singleV match {

        case f @ Failure(err) =>
          f.coerceSuccess

        case Success(typePackageDefinitions: List[TypePackageDefinition]) =>

          // we need to ensure that for each import A.B, A.B actually exists either as an imported data model or a type package being built

            val importPairs = typePackageDefinitions.flatMap(tpd => {
              tpd.imports.map(imp => (tpd.name.fullName, imp.path.fullName))
            })

            // In addition to packages from this batch and "luego." paths, the names in
            // importedPackageNames are accepted as imports.
            val importErrors = importPairs.filter { case (typePackageName, importPath) => !typePackageDefinitions.exists(tp => tp.name.fullName == importPath) && !importedPackageNames.contains(importPath) && !importPath.startsWith("luego.") }

            if (importErrors.nonEmpty) {
              println(s"Could not find imports: $importErrors")
              val unknownImports = importErrors.map(ie => UnknownImport(ie._2, ie._1))
              Failure(NonEmptyList.fromSeq[BuildError](unknownImports.head, unknownImports.tail))
            } else {

            // The same three passes run in the same order on one fresh model.
            val dataModel = new DataModel()

            buildPass1(dataModel, typePackageDefinitions) match {

              case Success(dm) =>

                buildPass2(dataModel, typePackageDefinitions) match {

                  case Success(dm) =>

                    buildPass3(dataModel, typePackageDefinitions)

                  case f @ Failure(err) => f.coerceSuccess
                }

              case f @ Failure(err) => f.coerceSuccess
            }
          }
      }
  }

}
/**
 * An input of a function; type is the name looked up in the data model, and alias is passed to
 * DTFunction along with it.
 */
case class InputInfo(name: String
                     , alias: Option[String]
                     , `type`: String
                    )

/**
 * Decoded from a .fun.yaml file. inputs, output and definition have no default and must be
 * present; the other keys default as declared.
 */
case class LuegoFunInfo(imports: List[String] = List.empty
                        , exposable: Boolean = true
                        , description: Option[String] = None
                        , inputs: List[InputInfo]
                        , output: String
                        , usedDecisions: List[String] = List.empty
                        , definition: String
                       )

/**
 * One node of a decision model graph. type selects the node kind; body is required for Compute,
 * and num is required for AtLeast. dependsOn names nodes that must come later in the graph list.
 */
case class NodeInfo(node: String
                    , `type`: String
                    , output: String
                    , level: Int
                    , y: Double
                    , dependsOn: Seq[String] = Seq.empty
                    , alias: Option[String] = None
                    , body: Option[String] = None
                    , num: Option[Int] = None
                   )

/**
 * Decoded from a decision model file. rootNode must name a node of graph, and graph lists
 * dependents before the nodes they depend on.
 */
case class DMInfo(imports: List[String] = List.empty
                , exposable: Boolean = true
                , description: Option[String] = None
                , usedDecisions: List[String] = List.empty
                , rootNode: String
                , graph: Seq[NodeInfo]
               )

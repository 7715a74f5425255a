/*
 * Reads a decision definition from a JSON file and decodes it into one of three sealed variants: a
 * decision model graph, a rule set or a function. The JSON "type" field picks the decoder.
 * fromFile checks the name first, then reads the file and parses it. It builds an implicit import
 * list from the data model's type packages, then turns circe errors and thrown exceptions into
 * scalaz Failures. Function definitions also read their body from a separate file in the same
 * directory as the definition file.
 */
package luego.runtime.application

import java.io.{File, FilenameFilter}

import io.circe.{Decoder, HCursor}
import luego.types._
import luego.utils.FileUtils
import luego.utils.TextUtils.validProvinglyElementName

import scalaz.{Failure, NonEmptyList, Success, Validation}
import io.circe.parser._

/**
 * Fields shared by every definition kind, decoded from the "package", "description" and
 * "exposable" JSON fields.
 */
sealed trait DecisionDefinition {
  def packageName: String
  def description: Option[String]
  def exposable: Boolean
}

case class DecisionModelDefinition(packageName: String, description: Option[String], exposable: Boolean,
                                   rootNode: String, imports: List[(String, String)], usedDecisions: List[String],
                                   dependencies: Map[String, DecisionNodeInfo]) extends DecisionDefinition {
  /**
   * Looks up the root node in the graph; Option.get throws NoSuchElementException if rootNode is
   * not a key of dependencies.
   */
  def rootNodeType: String = dependencies.get(rootNode).get.output
  def nodeInfo(nodeName: String) = dependencies.get(nodeName).get
}

case class FunctionDefinition(packageName: String, description: Option[String], exposable: Boolean,
                              params: List[(String, Option[String], LGType)],outputType:String, body: String,
                              imports: List[(String, String)],
                              usedDecisions: List[String]) extends DecisionDefinition

case class RuleSetEvaluator(name: String, selectionLogicOpt: Option[String], compositionLogic: String) {

}

case class RuleSetDefinition(packageName: String, description: Option[String], exposable: Boolean,
                             params: List[(String, LGType)], outputType:String, ruleProperties : List[(String, LGType)],
                             evaluators: List[RuleSetEvaluator],
                             imports: List[(String, String)],
                             usedDecisions: List[String]) extends DecisionDefinition

object DecisionDefinition {
  /**
   * Wraps a single error in a NonEmptyList so it fits an accumulating Validation.
   */
  def failure[T](e: Error): Failure[NonEmptyList[Error], T] = Failure(NonEmptyList(e))

  /**
   * Decodes one graph entry; only "alias" may be absent or null, and every other field is
   * required.
   */
  implicit val dependencyDecoder: Decoder[DecisionNodeInfo] = (cursor: HCursor) => for {
    node <- cursor.get[String]("node")
    alias <- cursor.get[Option[String]]("alias")
    output <- cursor.get[String]("output")
    nodeType <- cursor.get[String]("type")
    dependsOn <- cursor.get[List[String]]("dependsOn")
  } yield DecisionNodeInfo(node,alias,output,nodeType,dependsOn)

  implicit val decisionModelDecoder: Decoder[DecisionModelDefinition] = (cursor: HCursor) => for {
    packageName <- cursor.get[String]("package")
    description <- cursor.get[Option[String]]("description")
    exposable <- cursor.get[Boolean]("exposable")
    rootNode <- cursor.get[String]("rootNode")
    // Imports are not read from JSON; decoded models always carry an empty list.
    imports = List[(String,String)]()
    usedDecisions <- cursor.get[Option[List[String]]]("usedDecisions")
    // The graph list is keyed by node name; with duplicate names, toMap keeps the later entry.
    dependencyDefs <- cursor.get[List[DecisionNodeInfo]]("graph")
  } yield DecisionModelDefinition(packageName, description,exposable,
      rootNode, imports,
      usedDecisions.getOrElse(Nil),
      dependencyDefs.map(d => (d.node, d)).toMap
    )

  /**
   * Rule sets keep only each input's name and type, always get the same four rule properties, and
   * start with no evaluators and no imports.
   */
  implicit def ruleSetDecoder()(implicit imports: ImportsDef): Decoder[RuleSetDefinition] = (cursor: HCursor) => for {
    packageName <- cursor.get[String]("package")
    description <- cursor.get[Option[String]]("description")
    exposable<- cursor.get[Boolean]("exposable")
    parameters <- cursor.get[List[Parameter]]("inputs")
    outputType <- cursor.get[String]("output")
    usedDecisions <- cursor.get[Option[List[String]]]("usedDecisions")
    ruleProperties = List( ("ruleName",TextType), ("packageName",TextType),
      ("effectiveDate",OptionType(LocalDateType)),("expirationDate",OptionType(LocalDateType)))
    evaluators = List[RuleSetEvaluator]()
    imports = List[(String,String)]()
  } yield RuleSetDefinition(packageName,description,exposable,parameters.map(p => (p.name,p.atype)),
    outputType,ruleProperties,evaluators,imports,usedDecisions.getOrElse(Nil))

  implicit def functionDecoder(file: File, compiled: Boolean)(implicit imports: ImportsDef): Decoder[FunctionDefinition] = (cursor: HCursor) => for {
    packageName <- cursor.get[String]("package")
    description <- cursor.get[Option[String]]("description")
    exposable <- cursor.get[Boolean]("exposable")
    parameters <- cursor.get[List[Parameter]]("inputs")
    outputType <- cursor.get[String]("output")
    usedDecisions <- cursor.get[Option[List[String]]]("usedDecisions")
    // Looks for "function.lcc" when compiled is true, otherwise "function.luego", next to the
    // definition file.
    bodyFileArray = file.getParentFile.listFiles(new FilenameFilter {
      override def accept(dir: File, name: String): Boolean = name == (if(compiled) "function.lcc" else "function.luego")
    })
    _ = println(s"bodyFileArray size ${bodyFileArray.size}")
    // head throws if no body file was found; the exception reaches the catch in fromFile.
    body = FileUtils.textFromFile(bodyFileArray.head)
    imports = List[(String,String)]()
  } yield FunctionDefinition(packageName,description,exposable,parameters.map(p => (p._1,p._2,p._3)),
    outputType,body,imports,usedDecisions.getOrElse(Nil))

  /**
   * Chooses the decoder from the "type" field; a missing field or any value other than the three
   * listed matches no case and throws MatchError, which fromFile catches.
   */
  implicit def decisionDefDecoder(file: File, compiled: Boolean)(implicit imports: ImportsDef): Decoder[DecisionDefinition] = (cursor: HCursor) => {
    cursor.get[String]("type") match {
      case Right(t) => t match {
        case "RuleSet" => ruleSetDecoder().apply(cursor)
        case "DecisionModel" => decisionModelDecoder.apply(cursor)
        case "Function" => functionDecoder(file, compiled).apply(cursor)
      }
    }
  }

  def fromFile(decisionName: String, file: File, dataModel: DataModel, compiled: Boolean)
    : Validation[RuntimeError, DecisionDefinition] = {
    // The name is validated before any file I/O happens.
    if (!validProvinglyElementName(decisionName))
      Failure(WrongNameForModelElement(decisionName, "."))
    else
      try {
        println(s"reading decision def file from ${file.getPath}")
        val contents = FileUtils.textFromFile(file)
        // Each data model type package is imported with a wildcard, e.g. "a.b" becomes ("a.b",
        // "*").
        implicit val imports = ImportsDef(dataModel.typePackageList.toList.map(pkg => (pkg, "*")))
        implicit val ddDecoder: Decoder[DecisionDefinition] = decisionDefDecoder(file, compiled)
        // JSON syntax errors and decoding errors both arrive as Left.
        val either: Either[io.circe.Error, DecisionDefinition] = parse(contents).flatMap(json => json.as[DecisionDefinition])
        either match {
          case Right(decisionDef) =>
            Success(decisionDef)
          case Left(f) =>
            println(s"Parsing failure $f")
            Failure(DecisionDefinitionFileError(decisionName, f.getMessage))
        }
      }
      catch {
        // File-reading errors and exceptions thrown inside the decoders become a
        // DecisionDefinitionFileError carrying the exception's message.
        case e: Exception =>
          e.printStackTrace()
          Failure(DecisionDefinitionFileError(decisionName, e.getMessage))
      }
  }

}

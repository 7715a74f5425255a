/*
 * Turns Luego source text into checked types and runnable expressions. Type strings are parsed
 * into a TypeName tree that buildTypeFromTN resolves recursively against the ImportsDef in scope.
 * Expression strings are parsed, typed by ExpressionAnalyzer against a TypeContext, lowered by
 * Transformer and then optimized. Parse and semantic errors are both widened to BuildError inside
 * a ValidationNel, so callers handle one error type.
 */
package luego.build

import luego.build.parsing.LuegoAst
import luego.build.parsing._
import luego.build.semantic.{ExpressionAnalyzer, TypeContext}
import luego.build.transform.{LuegoOptimizer, Transformer}
import luego.parsers.LuegoParser
import luego.types._
import luego.utils.functional.scalaz.ApplicativeHelper

import scalaz._
import Scalaz._

object LuegoBuildService {

  /**
   * Build type from TypeName
   */
  def buildTypeFromTN(tn: TypeName)(using importsDef: ImportsDef): ValidationNel[SemanticError, LGType] = tn match {
    // A simple name must match exactly one imported type: zero matches give UnknownType, and two
    // or more give AmbiguousTypeNameNoExp carrying every candidate.
    case SimpleTypeRef(pn) => importsDef.getType(pn) match {
      case t::Nil => Success(t)
      case Nil => Failure(NonEmptyList(UnknownType(pn.fullName)))
      case types => Failure(NonEmptyList(AmbiguousTypeNameNoExp(pn.fullName, types)))
    }
    case CollectionTypeRef(coll, typeName) =>
      // The collection name is checked before the element type is built, so an unknown collection
      // reports only UnknownCollType, even if its element type would also fail.
      if (!collectionStrings.contains(coll))
        Failure(NonEmptyList(UnknownCollType(coll, typeName.toString)))
      else
        buildTypeFromTN(typeName) match {
          // This match lists the same five names as collectionStrings; a name added to that list
          // but not here would raise a MatchError.
          case Success(a) => coll match {
            case "List" => Success(SeqType(a))
            case "NEList" => Success(NESeqType(a))
            case "Set" => Success(SetType(a))
            case "NESet" => Success(NESetType(a))
            case "Option" => Success(OptionType(a))
          }
          case Failure(e) => Failure(e)
        }

    case DictionaryTypeRef(keyType, valueType) =>
      (buildTypeFromTN(keyType) |@| buildTypeFromTN(valueType))(DictType(_, _))

    case FunctionTypeRef(inTypes, outType) => {
      val inTypesVals = inTypes.map(it => buildTypeFromTN(it))
      val outputTypeVal = buildTypeFromTN(outType)
      val inTypesSingleVal = ApplicativeHelper.foldValidations(inTypesVals.toList)

      (inTypesSingleVal |@| outputTypeVal)(FunctionType(_, _))
    }
    case TupleTypeRef(types) => {
      val typesVals = types.map(it => buildTypeFromTN(it))
      val typesSingleVal = ApplicativeHelper.foldValidations(typesVals.toList)

      typesSingleVal match {
        case Success(types) => Success(TupleType(types))
        case Failure(e) => Failure(e)
      }
    }
  }

  val collectionStrings = List("List", "NEList", "Set", "NESet", "Option")

  /**
   * Converts every syntax error in the ParseError, head first and then the tail in order, into a
   * LocalSyntacticError labelled with the component text, so the failure list is never empty.
   */
  def parseErrorToLocalFailureNEL[T](component: String, er: ParseError): Failure[NonEmptyList[BuildError], T] = Failure(NonEmptyList.nel(LocalSyntacticError(component, er.head.getMessage, er.head.getPosition), IList.fromList(er.tail.map(se => LocalSyntacticError(component,  se.getMessage, se.getPosition)))))

  /**
   * Build type from string
   */
  def buildType(typeString: String, fileLocation: Option[String], withPositions: Boolean)(using importsDef: ImportsDef): ValidationNel[BuildError, LGType] ={
    LuegoParser.parseTypeName(typeString, fileLocation, withPositions) match {
      // leftMap widens each SemanticError to BuildError to match the declared result.
      case ParseSuccess(ast) => buildTypeFromTN(ast.tn).leftMap(_.map(x => x: BuildError))
      case er: ParseError => parseErrorToLocalFailureNEL(s"Type declaration $typeString", er)
    }
  }

  /**
   * Build expression
   */
  def buildExpression(source: String, typeContext: TypeContext, fileLocation: Option[String], withPositions: Boolean = true)(using importsDef: ImportsDef): ValidationNel[BuildError, luego.runtime.execlogic.Exp] = {
    LuegoParser.parseSource(source, fileLocation, withPositions) match {
      case ParseSuccess(ast) =>
        ExpressionAnalyzer.annotate(typeContext, ast, importsDef) match {
          case Success(tast) =>
            // Only a fully typed tree reaches lowering: the typed AST becomes a runtime Exp, which
            // is optimized before it is returned.
            val irExp = Transformer.transformRec(tast)
            val optimizedExp = LuegoOptimizer.optimize(irExp)
            Success(optimizedExp)
          case Failure(e) => Failure(e.map(x => x: BuildError))
        }
      case er: ParseError => LuegoBuildService.parseErrorToLocalFailureNEL(s"Expression: $source", er)
    }
  }

  /**
   * Build expression and return type information
   */
  def buildExpressionWithType(source: String, typeContext: TypeContext, fileLocation: Option[String], withPositions: Boolean = true)(using importsDef: ImportsDef): ValidationNel[BuildError, (luego.runtime.execlogic.Exp, LuegoAst.Exp, LGType)] = {
    // Same pipeline as buildExpression, but it also returns the untyped AST and the type inferred
    // for the whole expression, so callers can reject a wrong result type and point at the source.
    LuegoParser.parseSource(source, fileLocation, withPositions) match {
      case ParseSuccess(astExp) =>
        ExpressionAnalyzer.annotate(typeContext, astExp, importsDef) match {
          case Success(tast) => {
            val irExp = Transformer.transformRec(tast)
            val optimizedExp = LuegoOptimizer.optimize(irExp)
            Success((optimizedExp, astExp, tast.typeInfo))
          }
          case Failure(e) => Failure(e.map(x => x: BuildError))
        }
      case er: ParseError => LuegoBuildService.parseErrorToLocalFailureNEL(s"Expression: $source", er)
    }
  }

}

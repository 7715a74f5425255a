/*
 * Builds WrapperType values over a basic type, either from operator settings alone or with a
 * predicate compiled from source text. The predicate must type as Boolean before the WrapperType
 * is created.
 */
package luego.build

import luego.build.semantic.TypeContext
import luego.funlibs.LGTextPackage
import luego.runtime.execlogic.Exp
import luego.types.{PredicateDef, WrapperType, BasicTypeC, LuegoPackage, OpsControl, ImportsDef, defaultOpsControl}

import scalaz._
import Scalaz._

object WrapperTypeBuilder {

  def withPredicates(pack: LuegoPackage, name: String, underlying: BasicTypeC, varId: String, predicateString: String) = withPredicatesAndOpsControl(pack, name, underlying, defaultOpsControl, varId, predicateString)

  def withOpsControl(pack: LuegoPackage, name: String, underlying: BasicTypeC, opsControl: OpsControl) = WrapperType(pack, name, underlying, None, opsControl.opsWithUnderlying, opsControl.opsWithin, opsControl.unaryOps)

  def withPredicatesAndOpsControl(pack: LuegoPackage, name: String, underlying: BasicTypeC, opsControl: OpsControl, varId: String, predicateString: String): ValidationNel[BuildError, WrapperType] = {
    // Only the text package is imported, with its wildcard, and varId is the sole variable, typed
    // as the underlying type.
    implicit val importsDef: ImportsDef = ImportsDef((LGTextPackage.textPack, "*"))
    val typeContext = TypeContext(Map(varId -> underlying))

    val predicateVal: ValidationNel[BuildError, Exp] = LuegoBuildService.buildExpressionWithType(predicateString, typeContext, None) match {
      // A predicate that compiles but has any type other than Boolean fails with WrongTypeInExp,
      // which points at its AST.
      case Success((exp, ast, tpe)) => tpe match {
        case luego.types.BooleanType => Success(exp)
        case x => Failure(NonEmptyList(WrongTypeInExp(luego.types.BooleanType, x, ast)))
      }
      case Failure(list) => Failure(list)
    }

    // The WrapperType keeps both the predicate text and its compiled expression.
    predicateVal.map(predExp =>
      WrapperType(pack, name, underlying, Some(PredicateDef(varId, predicateString, predExp)), opsControl.opsWithUnderlying, opsControl.opsWithin, opsControl.unaryOps))

  }
}

/*
 * Turns a derived member's expression into a DerivedMember, with `this` typed as the owning object
 * type. `buildFromAst` starts from an already parsed expression. It runs analysis, transformation
 * and optimization itself. `build` hands the source text to LuegoBuildService. Both then derive
 * the member's element type and multiplicity from the expression's type and the optional singular
 * name.
 */
package luego.build

import luego.build.parsing.LuegoAst.{Exp => AstExp}
import luego.build.semantic.{ExpressionAnalyzer, TypeContext}
import luego.build.transform.{LuegoOptimizer, Transformer}
import luego.runtime.execlogic.Exp
import luego.types.Members.{DerivedMember, One, OneOrMore, ZeroOrOne}
import luego.types._
import scalaz.{Failure, NonEmptyList, Success, ValidationNel}

object DerivedMemberBuilder {

  def buildFromAst(objType: ObjType,
                   name: String,
                   singOpt: Option[String],
                   exp: AstExp,
                   expSource: String,
                   declaredTypeName: Option[String])(implicit importsDef: ImportsDef): ValidationNel[BuildError, DerivedMember] = {
    val typeContext = TypeContext(Map("this" -> objType))
    // Analysis failures skip transformation. The second match unpacks the (expression, type) pair,
    // or returns the errors early, widened to BuildError.
    val (luegoExp: Exp, tpe: LGType) = ExpressionAnalyzer.annotate(typeContext, exp) match {
      case Success(tast) =>
        val irExp = Transformer.transformRec(tast)
        val optimizedExp = LuegoOptimizer.optimize(irExp)
        Success((optimizedExp, tast.typeInfo))
      case Failure(e) => Failure(e)
    } match {
      case Success(eAndt) => eAndt
      case Failure(e) => return Failure(e.map(x => x: BuildError))
    }

    (tpe, singOpt) match {
      // An Option type with no singular name unwraps to its element type with ZeroOrOne. For
      // example, SeqType(t) with Some("item") gives Many("item").
      case (OptionType(t), None) =>
        Success(DerivedMember(name, expSource, luegoExp, t, ZeroOrOne))
      case (SeqType(t), Some(sing)) =>
        Success(DerivedMember(name, expSource, luegoExp, t, Members.Many(sing)))
      case (NESeqType(t), Some(sing)) =>
        Success(DerivedMember(name, expSource, luegoExp, t, OneOrMore(sing)))
      // Case order matters: a SeqType or NESeqType with no singular name lands here and keeps the
      // whole collection type as One. An Option with a singular name falls through to the failure.
      case (_, None) =>
        Success(DerivedMember(name, expSource, luegoExp, tpe, One))
      case _ =>
        Failure(NonEmptyList(WrongMultiplicityOnDerivedMember(tpe, singOpt, exp)))
    }
  }

  def build(objType: ObjType, name: String,
            singOpt: Option[String],
            expSource: String,
            fileLocation: Option[String],
            declaredTypeName: Option[String])(implicit importsDef: ImportsDef): ValidationNel[BuildError, DerivedMember] = {
    val typeContext = TypeContext(Map("this" -> objType))
    // Parsing, analysis and building all happen inside the service, which also returns the AST
    // used in error reports.
    LuegoBuildService.buildExpressionWithType(expSource, typeContext, fileLocation = fileLocation) match {
      case Success((luegoExp, ast, tpe)) =>
        (tpe, singOpt) match {
          case (OptionType(t), None) =>
            Success(DerivedMember(name, expSource, luegoExp, t, ZeroOrOne))
          case (SeqType(t), Some(sing)) =>
            Success(DerivedMember(name, expSource, luegoExp, t, Members.Many(sing)))
          case (NESeqType(t), Some(sing)) =>
            Success(DerivedMember(name, expSource, luegoExp, t, OneOrMore(sing)))
          case (_, None) =>
            Success(DerivedMember(name, expSource, luegoExp, tpe, One))
          case _ =>
            Failure(NonEmptyList(WrongMultiplicityOnDerivedMember(tpe, singOpt, ast)))
        }
      case Failure(e) => Failure(e)
    }
  }

}

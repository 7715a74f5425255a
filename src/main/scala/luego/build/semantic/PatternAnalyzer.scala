/*
 * Type-checks a match expression: the scrutinee is analysed first, then each case against its
 * type, and last the coverage of entity subtypes decides whether the match fails, warns or passes.
 * Each case binds its variable in a one-entry TypeContext whose parent is the enclosing one. The
 * result type is the common type of all case values.
 */
package luego.build.semantic

import luego.build.*
import luego.build.parsing.LuegoAst as A
import luego.build.semantic.ExpressionAnalyzer.{V, all, an, anExpecting, both, condition, ko, ok}
import luego.build.semantic.TypedAst as T
import luego.enums.Operators.EqOp
import luego.types.*

/** `e match { case ... => v ... }` */
object PatternAnalyzer {

  /**
   * Every case needs the scrutinee's type, so it is analysed first; coverage runs only after all
   * cases analysed without error.
   */
  def patternMatch(g: TypeContext, pm: A.PatternMatchExp)(using ImportsDef): V[T.Exp] =
    an(g, pm.e).andThen { dep =>
      all(pm.cases.map(c => matchCase(g, c, dep))).andThen { cases =>
        coverage(dep.typeInfo, cases, pm).map(warning =>
          T.PatternMatchingExp(LGType.commonType(cases.map(_.typeInfo)), dep, cases, warning))
      }
    }

  private def where(ctx: TypeContext, w: Option[A.Exp])(using ImportsDef): V[Option[T.Exp]] =
    w.fold(ok(None))(c => condition(ctx, c).map(Some(_)))

  private def entityType(tn: SimpleTypeRef, c: A.Case)(using imp: ImportsDef): V[EntityType] =
    // Only the first entity type found under the simple name is used; none gives UnknownType tied
    // to the case.
    imp.getBETBySimpleName(tn.pname.fullName).headOption.fold(ko(UnknownType(tn.toString, Some(c))))(ok)

  private def matchCase(g: TypeContext, c: A.Case, dep: T.Exp)(using ImportsDef): V[T.AbstractCaseTypeExp] = {
    val td = dep.typeInfo
    // Chaining to g keeps outer names visible while the case variable shadows any outer one.
    def bound(id: String, t: LGType) = TypeContext(Map(id -> t), Some(g))
    // the guard and the value, both with the case variable bound to t
    def guardAndValue(id: String, t: LGType, w: Option[A.Exp], v: A.Exp) = both(where(bound(id, t), w), an(bound(id, t), v))
    c match {
      case A.TypeInstanceCase(id, Some(tn), w, v, _) =>
        entityType(tn, c).andThen { et =>
          guardAndValue(id, et, w, v).map { case (tw, tv) => T.CaseTypeExp(tv.typeInfo, id, et, tv, tw) }
        }
      // Without a type, an entity value is matched as a case on its own type, which keeps the
      // variable and the guard at run time (an otherwise case loses both).
      case A.TypeInstanceCase(id, None, w, v, _) => td match {
        case et: EntityType =>
          guardAndValue(id, et, w, v).map { case (tw, tv) => T.CaseTypeExp(tv.typeInfo, id, et, tv, tw) }
        // A guard is rejected on a non-entity scrutinee, since the untyped case built below has no
        // guard.
        case _ if w.isDefined => ko(ExpressionTypeNotSupported(c))
        case _ =>
          an(bound(id, td), v).map { tv =>
            // For `_` nothing is bound; otherwise `case x => x + 1` becomes `{ val x =
            // <scrutinee>; x + 1 }`.
            val value = if (id == "_") tv else T.Block(List(T.ValDecl(id, dep)), tv)
            T.CaseNoTypeExp(tv.typeInfo, id, value, None)
          }
      }
      case A.SomeInstanceCase(id, tnOpt, w, v, _) => td match {
        case OptionType(inner) => tnOpt match {
          case Some(tn) => entityType(tn, c).andThen { et =>
            guardAndValue(id, et, w, v).map { case (tw, tv) => T.CaseSomeOfTypeExp(tv.typeInfo, id, et, tv, tw) }
          }
          case None =>
            // Without a type, Some(x) binds x to the Option's inner type.
            guardAndValue(id, inner, w, v).map { case (tw, tv) => T.CaseSomeExp(tv.typeInfo, id, tv, tw) }
        }
        case _ => ko(GenericSemanticErrOnChunk(s"Type $td must be an Option", c))
      }
      case A.LiteralCase(lit, v, _) =>
        anExpecting(g, lit, td).andThen {
          case tl @ (_: T.StrLit | _: T.NumLit | _: T.BoolLit | T.NoneExp | _: T.EnumLit | _: T.BigIntLit | _: T.BigDecimalLit | _: T.DateLit) =>
            // The literal must be comparable with == to the scrutinee type, as in a binary
            // equality.
            if (!LGType.canBeEqual(td, tl.typeInfo)) ko(NoEqualityBetweenTypesPassedToBinaryExp(td, EqOp, tl.typeInfo, lit))
            else an(g, v).map(tv => T.CaseLitExp(tv.typeInfo, tl, tv))
          case _ => ko(ExpressionTypeNotSupported(lit))
        }
      case _ => ko(ExpressionTypeNotSupported(c))
    }
  }

  /**
   * On an entity type, every concrete subtype must be covered by a case without a guard. When only
   * guarded cases cover some of them, the match is accepted with a warning.
   */
  private def coverage(td: LGType, cases: List[T.AbstractCaseTypeExp], pm: A.PatternMatchExp): V[Option[T.Warning]] = td match {
    // Coverage is checked only when every case is a type case; a mix of case kinds skips the
    // check.
    case et: EntityType if cases.forall(_.isInstanceOf[T.CaseTypeExp]) =>
      val concretes = if (et.isAbstract) et.concreteSubTypes else List(et)
      val (unguarded, guarded) = cases.collect { case c: T.CaseTypeExp => c }.partition(_.whereOpt.isEmpty)
      // A case on a supertype covers every subtype, by LGType.isA.
      def coveredBy(cs: List[T.CaseTypeExp])(s: EntityType) = cs.exists(c => LGType.isA(s, c.et))
      val uncovered = concretes.filterNot(coveredBy(unguarded))
      if (uncovered.isEmpty) ok(None)
      else if (uncovered.forall(coveredBy(guarded)))
        ok(Some(T.Warning(s"The cases may not cover ${uncovered.map(_.name).mkString(", ")}: their cases have a where clause", false, pm.position)))
      else ko(PatternMatchingGap(pm, uncovered.filterNot(coveredBy(guarded))))
    case _ => ok(None)
  }
}

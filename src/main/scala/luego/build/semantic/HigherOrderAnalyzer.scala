/*
 * Types the higher-order parts of the language and turns them into TypedAst nodes: operators that
 * take a function, value lambdas, lambdas applied at once, folds, scans, collect blocks and
 * for-comprehensions and bindings. Each entry point types its operands with ExpressionAnalyzer.an
 * and gets each function operand's parameters and typed body from body. For a lambda, body binds
 * the parameters in a child TypeContext of the caller's. For a function-typed variable,
 * functionVariable produces the parameters and body instead. Result collection types come from the
 * LGType helpers mappedType, flatMappedType and filteredCollType. Results and errors travel as V
 * values made with ok and ko and chained with andThen, all and both.
 */
package luego.build.semantic

import luego.build.*
import luego.build.LuegoBuildService.buildTypeFromTN
import luego.build.parsing.LuegoAst as A
import luego.build.semantic.ExpressionAnalyzer.{V, all, an, both, canWiden, condition, fresh, ko, ok, predicate, unify}
import luego.build.semantic.TypedAst as T
import luego.enums.Operators.*
import luego.types.*

/**
 * Lambdas, the higher-order operators (`coll.map(x => ...)` and the fifteen others), folds, scans,
 * `collect` and for-comprehensions. The parameters of a function operand take their types from the
 * collection; declared parameter types are checked against them.
 */
object HigherOrderAnalyzer {

  /** A function operand's parameters: name, bound type, declared type. */
  private type Params = List[(String, LGType, Option[LGType])]

  /**
   * Gives hof the operator name it passes to body and puts in error messages such as
   * OperationRequiresNECollection.
   */
  private val opNames: Map[HOFOp, String] = Map(
    HOFMap -> "map", HOFFlatMap -> "flatMap", HOFFilter -> "filter", HOFFilterNot -> "filterNot",
    HOFCount -> "count", HOFExists -> "exists", HOFForAll -> "forAll", HOFSortWith -> "sortWith",
    HOFReduceLeft -> "reduceLeft", HOFReduceLeftOption -> "reduceLeftOption", HOFTakeWhile -> "takeWhile",
    HOFDropWhile -> "dropWhile", HOFFind -> "find", HOFDistinctBy -> "distinctBy", HOFGroupBy -> "groupBy",
    HOFPartition -> "partition")

  /**
   * Types the body of a function operand with its parameters bound to `paramTypes`. The operand is
   * a lambda, or the name of a function-typed variable (applied through ApplyLambdaExpr). A declared
   * parameter type must be a supertype of the given one, or, when `narrowing`, may be a subtype
   * (the operation then keeps only the elements of that type).
   */
  private def body(g: TypeContext, fun: A.Exp, paramTypes: List[LGType], opName: String, exp: A.Exp,
                   narrowing: Boolean = false)(using ImportsDef): V[(Params, T.Exp)] = fun match {
    // Parentheses around the function operand are unwrapped, and the inner expression is checked
    // the same way.
    case A.ParExpression(f, _) => body(g, f, paramTypes, opName, exp, narrowing)
    case A.LambdaExp(vars, lb, _) =>
      // The lambda must declare exactly as many parameters as the operation supplies: for example,
      // one for map on a sequence and two for sortWith.
      if (vars.size != paramTypes.size) ko(FunctionAppWrongNumArguments(opName, paramTypes.size, vars.size, exp))
      else all(vars.zip(paramTypes).map { case ((id, tnOpt), t) =>
        tnOpt match {
          case None => ok((id.id, t, None))
          case Some(tn) => buildTypeFromTN(tn).andThen { d =>
            // The parameter is bound to the declared type d in both accepted cases. If the
            // supplied type is a subtype of d, d just widens it. A narrower d is allowed only when
            // narrowing is set.
            if (LGType.isA(t, d) || (narrowing && LGType.isA(d, t))) ok((id.id, d, Some(d))) else ko(WrongTypeInExp(t, d, fun))
          }
        }
      }).andThen { params =>
        // The body sees the parameters, which hide outer names through the child context; if two
        // parameters share a name, toMap keeps the later one.
        an(TypeContext(params.map(p => p._1 -> p._2).toMap, Some(g)), lb).map(tb => (params, tb))
      }
    // An unqualified name, a variable reference or an identifier all stand for a variable holding
    // a function.
    case A.QualifiedIdentifierWithPos(QualifiedIdentifier(id, Seq()), _) => functionVariable(g, id, fun, paramTypes, exp)
    case A.VariableRef(id, _) => functionVariable(g, id, fun, paramTypes, exp)
    case A.Identifier(id, _) => functionVariable(g, id, fun, paramTypes, exp)
    case _ => ko(ExpressionTypeNotSupported(fun))
  }

  private def functionVariable(g: TypeContext, id: String, fun: A.Exp, paramTypes: List[LGType], exp: A.Exp): V[(Params, T.Exp)] =
    g.getElement(id) match {
      case None => ko(UnknownVariable(id, fun))
      case Some(FunctionType(ps, r)) =>
        // The arity is checked first. Then the first index whose supplied type is not a subtype of
        // the function's declared parameter type is reported.
        if (ps.size != paramTypes.size) ko(FunctionAppWrongNumArguments(id, ps.size, paramTypes.size, exp))
        else paramTypes.zip(ps).zipWithIndex.collectFirst { case ((t, p), i) if !LGType.isA(t, p) => (t, p, i) } match {
          case Some((t, p, i)) => ko(FunctionAppWrongArgument(id, i, p, t, exp))
          case None =>
            // The parameters get fresh names, and the body applies the variable to references to
            // them. The body's type is the function's declared result type r.
            val params = paramTypes.map(t => (fresh("arg"), t, None))
            ok((params, T.ApplyLambdaExpr(r, id, params.map(p => T.VarRef(p._2, p._1)))))
        }
      case Some(t) => ko(CannotApplyNonFunctionType(id, t, exp))
    }

  private def narrowed(ct: CollectionTypeC, decl: Option[LGType]): CollectionTypeC =
    // With no declared type, the result is the filtered type of the collection. With a declared
    // type d, the filtered type is then mapped to d, so a filter with a narrower parameter type
    // yields a collection of d.
    decl.fold(LGType.filteredCollType(ct))(d => LGType.mappedType(LGType.filteredCollType(ct), d))

  /**
   * Types the left operand first, then dispatches on the operator. Each case checks the left
   * side's shape and reports LeftSideRequirementError with a per-operation kind when it fails.
   */
  def hof(g: TypeContext, l: A.Exp, op: HOFOp, r: A.Exp, exp: A.Exp)(using ImportsDef): V[T.Exp] =
    an(g, l).andThen { tl =>
      val t = tl.typeInfo
      val name = opNames(op)
      def leftError(kind: LeftSideErrorType): V[T.Exp] = ko(LeftSideRequirementError(t, kind, exp))
      // a collection that is not a dictionary
      val coll: Option[CollectionTypeC] = t match {
        // DictType is matched before CollectionTypeC, so a dictionary, which would also match the
        // collection case, ends up in None.
        case _: DictType => None
        case ct: CollectionTypeC => Some(ct)
        case _ => None
      }
      // Binds the operand's single parameter to the element type. The continuation gets the (name,
      // bound type, declared type) entry and the typed body.
      def one(ct: CollectionTypeC, narrowing: Boolean = false)(f: ((String, LGType, Option[LGType]), T.Exp) => V[T.Exp]): V[T.Exp] =
        body(g, r, List(ct.elementType), name, exp, narrowing).andThen { case (ps, tb) => f(ps.head, tb) }
      // Works like one, but for two-parameter operands: a key and a value, or two elements.
      def two(t1: LGType, t2: LGType)(f: ((String, LGType, Option[LGType]), (String, LGType, Option[LGType]), T.Exp) => V[T.Exp]): V[T.Exp] =
        body(g, r, List(t1, t2), name, exp).andThen { case (ps, tb) => f(ps.head, ps(1), tb) }
      // Only groupBy and partition use this; other collection kinds are rejected for them.
      val sequenceOrSet = t.isInstanceOf[ASeq] || t.isInstanceOf[ASet]

      op match {
        // distinctBy is rejected whatever the left side is.
        case HOFDistinctBy => ko(ExpressionTypeNotSupported(exp))
        case HOFMap => t match {
          // On a dictionary, map takes both key and value, and the result type is the dictionary's
          // type mapped to the body's type.
          case dt: DictType => two(dt.keyType, dt.elementType) { (k, v, tb) =>
            ok(T.DictFunctorMap(LGType.mappedType(dt, tb.typeInfo), tl, k._1, k._2, v._1, v._2, tb))
          }
          case ct: CollectionTypeC => one(ct) { (x, tb) => ok(T.FunctorMap(LGType.mappedType(ct, tb.typeInfo), tl, x._1, x._2, tb)) }
          case _ => leftError(NotMappable)
        }
        case HOFFlatMap => coll.fold(leftError(NotFlatMappable)) { ct =>
          one(ct) { (x, tb) => tb.typeInfo match {
            case inner: CollectionTypeC if !inner.isInstanceOf[DictType] =>
              ok(T.FlatMap(LGType.flatMappedType(ct, inner), tl, x._1, x._2, tb))
            // The body must yield a non-dictionary collection. The error names a sequence of any
            // element type as what was expected.
            case tbt => ko(WrongTypeInExp(SeqType(AnyType), tbt, r))
          }}
        }
        case HOFFilter | HOFFilterNot =>
          def negated(b: T.Exp) = if (op == HOFFilterNot) T.Negation(b) else b
          t match {
            case dt: DictType => two(dt.keyType, dt.elementType) { (k, v, tb) =>
              // Dictionary filters take no narrowing, so their declared types are dropped and the
              // result keeps the dictionary's type.
              predicate(tb, r).map(b => T.FilterDict(dt, tl, k._1, None, v._1, None, negated(b)))
            }
            case ct: CollectionTypeC => one(ct, narrowing = true) { (x, tb) =>
              // The declared parameter type is passed along so that the filter keeps only elements
              // of that type; the result type comes from narrowed.
              predicate(tb, r).map(b => T.Filter(narrowed(ct, x._3), tl, x._1, x._3, negated(b)))
            }
            case _ => leftError(NotFilterable)
          }
        case HOFTakeWhile | HOFDropWhile => t match {
          // takeWhile and dropWhile accept only sequences and share one node; the boolean flag
          // records which of the two it is.
          case ct: ASeq => one(ct, narrowing = true) { (x, tb) =>
            predicate(tb, r).map(b => T.TakeDropWhile(narrowed(ct, x._3), tl, x._1, x._3, b, op == HOFTakeWhile))
          }
          case _ => leftError(NotFilterable)
        }
        case HOFFind => coll.fold(leftError(NotFilterable)) { ct =>
          // The option's type follows the bound parameter type, so a narrowing declared type also
          // narrows what find returns.
          one(ct, narrowing = true) { (x, tb) => predicate(tb, r).map(b => T.Find(OptionType(x._2), tl, x._1, x._3, b)) }
        }
        case HOFExists | HOFForAll | HOFCount => coll.fold(leftError(NotFilterable)) { ct =>
          // Only exists allows narrowing. For forAll and count, a declared type narrower than the
          // element type fails in body.
          one(ct, narrowing = op == HOFExists) { (x, tb) => predicate(tb, r).map { b =>
            op match {
              case HOFExists => T.Exists(tl, x._1, x._2, b)
              case HOFForAll => T.ForAll(tl, x._1, x._2, b)
              case _ => T.Count(tl, x._1, x._2, b)
            }
          }}
        }
        case HOFSortWith => t match {
          case ct: ASeq => two(ct.elementType, ct.elementType) { (a, b, tb) =>
            predicate(tb, r).map(p => T.SortWith(ct, tl, a._1, a._2, b._1, b._2, p))
          }
          // An option or Some gets its own error: sorting needs a collection that can hold more
          // than one element.
          case _: OptionType | _: SomeType => ko(OperationRequiresMultiCollection(name, t, exp))
          case _ => leftError(NotSortable)
        }
        case HOFReduceLeft => coll.fold(leftError(NotReduceable)) { ct =>
          // A collection whose minimum size is zero may be empty and cannot be reduced without a
          // start value. reduceLeftOption below has no such check.
          if (ct.min == 0) ko(OperationRequiresNECollection(name, t, exp))
          else two(ct.elementType, ct.elementType) { (a, b, tb) =>
            // Both parameters are elements, and the body must return a subtype of the element
            // type, which is also the result type.
            if (LGType.isA(tb.typeInfo, ct.elementType)) ok(T.Reduce(ct.elementType, tl, a._1, a._2, b._1, b._2, tb))
            else ko(WrongTypeInExp(ct.elementType, tb.typeInfo, r))
          }
        }
        case HOFReduceLeftOption => coll.fold(leftError(NotReduceableOptionally)) { ct =>
          two(ct.elementType, ct.elementType) { (a, b, tb) =>
            if (LGType.isA(tb.typeInfo, ct.elementType)) ok(T.ReduceOpt(OptionType(ct.elementType), tl, a._1, a._2, b._1, b._2, tb))
            else ko(WrongTypeInExp(ct.elementType, tb.typeInfo, r))
          }
        }
        // coll.filter turns every left side that is not a sequence or a set into None, so it takes
        // the NotGroupable error.
        case HOFGroupBy => coll.filter(_ => sequenceOrSet).fold(leftError(NotGroupable)) { ct =>
          // each group keeps the kind of the grouped collection and is never empty
          val group = if (ct.isInstanceOf[ASeq]) NESeqType(ct.elementType) else NESetType(ct.elementType)
          // The dictionary's key type is the body's type, and its value type is the group type
          // chosen above.
          one(ct) { (x, tb) => ok(T.GroupBy(DictType(tb.typeInfo, group), tl, x._1, x._2, tb)) }
        }
        case HOFPartition => coll.filter(_ => sequenceOrSet).fold(leftError(NotPartitionable)) { ct =>
          // Both halves of the tuple have the same filtered type, because either may lose
          // elements.
          val part = LGType.filteredCollType(ct)
          one(ct) { (x, tb) => predicate(tb, r).map(b => T.Partition(TupleType(part, part), tl, x._1, x._2, b)) }
        }
      }
    }

  /** A lambda used as a value: every parameter needs a declared type. */
  def lambda(g: TypeContext, l: A.LambdaExp)(using ImportsDef): V[T.Exp] =
    // Parameter types cannot come from a collection here, so a single untyped parameter makes the
    // whole lambda fail.
    if (l.variables.exists(_._2.isEmpty)) ko(TypesRequiredForLambdaParams(l))
    else all(l.variables.map { case (id, tn) => buildTypeFromTN(tn.get).map(t => (id.id, t)) }).andThen { params =>
      // NamedRefExtractor runs against a context holding only the parameters. Names starting with
      // "$" and names g does not define are then dropped, which leaves the outer names the body
      // uses.
      an(TypeContext(params.toMap, Some(g)), l.e).map { tb =>
        // the free names of the body that the enclosing scope defines (not system variables)
        val captured = NamedRefExtractor.namedRefs(TypeContext(params.toMap), tb).distinct
          .filter(n => !n.startsWith("$") && g.getElement(n).isDefined)
        T.LambdaExp(params, captured, tb)
      }
    }

  /**
   * `((x, y) => body)(a, b)` becomes a block. The arguments are first bound to fresh names, so that
   * an argument may mention an outer variable named like a parameter.
   */
  def lambdaApplication(g: TypeContext, l: A.LambdaExp, args: Seq[A.Exp], exp: A.Exp)(using ImportsDef): V[T.Exp] =
    // The number of arguments must match the number of parameters before any of them is typed.
    if (l.variables.size != args.size) ko(FunctionAppWrongNumArguments("lambda", l.variables.size, args.size, exp))
    else all(args.zip(l.variables).map { case (a, (id, tnOpt)) =>
      an(g, a).andThen { ta =>
        tnOpt match {
          case None => ok((id.id, ta))
          case Some(tn) => buildTypeFromTN(tn).andThen { d =>
            // A parameter is bound to the argument's own type when that type is a subtype of the
            // declared one. An argument that can only be widened is wrapped in T.Convert to the
            // declared type.
            if (LGType.isA(ta.typeInfo, d)) ok((id.id, ta))
            else if (canWiden(ta.typeInfo, d)) ok((id.id, T.Convert(ta, ta.typeInfo, d)))
            else ko(WrongTypeInExp(d, ta.typeInfo, a))
          }
        }
      }
    }).andThen { bound =>
      val temps = bound.map(b => (fresh("arg"), b._1, b._2))
      // All temporaries are declared before any parameter. For example, in ((x, y) => ...)(y, x),
      // x = tmp1 and y = tmp2 read the old values, where x = y followed by y = x would not.
      val decls = temps.map(t => T.ValDecl(t._1, t._3)) ++ temps.map(t => T.ValDecl(t._2, T.VarRef(t._3.typeInfo, t._1)))
      // The body's context binds each parameter to its bound argument's type, so an argument of a
      // subtype narrows the parameter.
      an(TypeContext(bound.map(b => b._1 -> b._2.typeInfo).toMap, Some(g)), l.e).map(tb => T.Block(decls, tb))
    }

  /**
   * The accumulator of a fold or scan starts with the type of the initial value. When the body
   * gives a wider type (a number widened, or the element type of `[]`), the body is typed again
   * with the common type and the initial value is converted.
   */
  private def accumulating(g: TypeContext, z: T.Exp, fun: A.Exp, elem: LGType, name: String, exp: A.Exp)(using ImportsDef)
  : V[(LGType, T.Exp, Params, T.Exp)] = {
    val tz = z.typeInfo
    body(g, fun, List(tz, elem), name, exp).andThen { case (ps, tb) =>
      // This is the candidate common type: the body's own type when the initial type widens to it,
      // otherwise LGType.commonType of the two types.
      val t = if (canWiden(tz, tb.typeInfo)) tb.typeInfo else LGType.commonType(List(tz, tb.typeInfo))
      // When the body already fits the initial value's type, that type becomes the accumulator
      // type and nothing is retyped.
      if (LGType.isA(tb.typeInfo, tz)) ok((tz, z, ps, tb))
      else if (t != AnyType && (LGType.isA(tz, t) || canWiden(tz, t)))
        // The body is typed again with the accumulator bound to t. The new body must fit t;
        // otherwise the accumulator would change type on each step.
        body(g, fun, List(t, elem), name, exp).andThen { case (ps2, tb2) =>
          if (!LGType.isA(tb2.typeInfo, t)) ko(WrongTypeInExp(t, tb2.typeInfo, fun))
          else ok((t, if (LGType.isA(tz, t)) z else T.Convert(z, tz, t), ps2, tb2))
        }
      else ko(WrongTypeInExp(tz, tb.typeInfo, fun))
    }
  }

  def fold(g: TypeContext, f: A.FoldExp)(using ImportsDef): V[T.Exp] =
    both(an(g, f.left), an(g, f.value)).andThen { case (tl, tz) =>
      (tl.typeInfo, f.onOption) match {
        // On an option, fold's function takes just the contained value. The initial value and the
        // body are unified into one result type t.
        case (OptionType(elem), true) =>
          body(g, f.fun, List(elem), "fold", f).andThen { case (ps, tb) =>
            val (t, _) = unify(List(tz, tb))
            // Accepted when the body and the initial value are both subtypes of t, or when either
            // one can be widened to t.
            if (LGType.isA(tb.typeInfo, t) && LGType.isA(tz.typeInfo, t) || canWiden(tz.typeInfo, t) || canWiden(tb.typeInfo, t))
              ok(T.FoldAnOption(t, tl, tz, ps.head._1, ps.head._2, tb))
            else ko(WrongTypeInExp(tz.typeInfo, tb.typeInfo, f.fun))
          }
        case (t, true) => ko(LeftSideRequirementError(t, NotFoldableAsOption, f))
        // A collection fold binds two parameters: the accumulator first, then the element.
        case (ct: CollectionTypeC, false) if !ct.isInstanceOf[DictType] =>
          accumulating(g, tz, f.fun, ct.elementType, "fold", f).map { case (t, z, ps, tb) =>
            T.Fold(t, tl, z, ps.head._1, ps.head._2, ps(1)._1, ps(1)._2, tb)
          }
        case (t, false) => ko(LeftSideRequirementError(t, NotFoldable, f))
      }
    }

  def scanLeft(g: TypeContext, s: A.ScanLeftExp)(using ImportsDef): V[T.Exp] =
    both(an(g, s.left), an(g, s.value)).andThen { case (tl, tz) =>
      tl.typeInfo match {
        case ct: CollectionTypeC if !ct.isInstanceOf[DictType] =>
          accumulating(g, tz, s.fun, ct.elementType, "scanLeft", s).map { case (t, z, ps, tb) =>
            // The result is a non-empty sequence of the accumulator type, because the initial
            // value counts as an element.
            T.ScanLeft(NESeqType(t), tl, z, ps.head._1, ps.head._2, ps(1)._1, ps(1)._2, tb)
          }
        case t => ko(LeftSideRequirementError(t, NotFoldable, s))
      }
    }

  def collect(g: TypeContext, c: A.CollectExp)(using ImportsDef): V[T.Exp] =
    all(c.lines.map(line => both(condition(g, line.cond), an(g, line.value)))).map { lines =>
      // All the yielded values are unified to one element type t. Each element keeps the type of
      // its unified value, paired with its condition.
      val (t, values) = unify(lines.map(_._2))
      T.CollectExp(SeqType(t), lines.zip(values).map { case ((tc, _), tv) => T.YieldElementWhen(tv.typeInfo, tc, tv) })
    }

  /**
   * Bindings left to right: each collection is typed in the context holding the earlier ids; the
   * id is bound to the declared type, which must be a subtype of the element type, or to the
   * element type; the where clause must be a Boolean.
   */
  private def bindingList(g: TypeContext, bs: Seq[A.Binding])(using ImportsDef): V[(List[T.Binding], TypeContext)] =
    // Threads both the typed bindings and a growing context. Each binding is typed only after the
    // earlier one has succeeded, so later collections and where clauses can refer to earlier ids.
    bs.foldLeft(ok((List.empty[T.Binding], g))) { (acc, b) =>
      acc.andThen { case (done, ctx) =>
        an(ctx, b.coll).andThen { tc =>
          tc.typeInfo match {
            // A dictionary is rejected as a source, like any type that is not a collection.
            case ct: CollectionTypeC if !ct.isInstanceOf[DictType] =>
              val declV: V[Option[LGType]] = b.typeName.fold(ok(None)) { tn =>
                buildTypeFromTN(tn).andThen(d =>
                  if (LGType.isA(d, ct.elementType)) ok(Some(d)) else ko(WrongTypeInExp(ct.elementType, d, b)))
              }
              declV.andThen { decl =>
                // The where clause is checked in the context that already holds this binding's id.
                val ctx1 = TypeContext(Map(b.id -> decl.getOrElse(ct.elementType)), Some(ctx))
                b.whereExp.fold(ok(None))(w => condition(ctx1, w).map(Some(_)))
                  .map(where => (done :+ T.Binding(ct, b.id, decl, tc, where), ctx1))
              }
            case t => ko(OperationRequiresCollection("for", t, b.coll))
          }
        }
      }
    }

  /** A binding with a where clause or a declared type may drop elements. */
  private def bindingColl(b: T.Binding): CollectionTypeC =
    if (b.optionalFilter.isDefined || b.typeOpt.isDefined) LGType.filteredCollType(b.collectionType) else b.collectionType

  def forComprehension(g: TypeContext, fc: A.ForComprehension)(using ImportsDef): V[T.Exp] =
    // An empty binding list is rejected, because bs.last and bs.init below need at least one
    // binding.
    if (fc.bindings.isEmpty) ko(ExpressionTypeNotSupported(fc))
    else bindingList(g, fc.bindings).andThen { case (bs, ctx) =>
      an(ctx, fc.e).map { tb =>
        val inner = LGType.mappedType(bindingColl(bs.last), tb.typeInfo)
        // For bindings a in A and b in B with a body of type R, the result is flatMappedType(A',
        // mappedType(B', R)), where X' is X after bindingColl.
        T.ForComprehensionExp(bs.init.foldRight(inner)((b, acc) => LGType.flatMappedType(bindingColl(b), acc)), bs, tb)
      }
    }

  def bindings(g: TypeContext, abs: A.Bindings)(using ImportsDef): V[T.Exp] =
    if (abs.bindings.isEmpty) ko(ExpressionTypeNotSupported(abs))
    else bindingList(g, abs.bindings).map { case (bs, _) =>
      val last = bs.last.typeInfo.asInstanceOf[CollectionTypeC]
      // The type starts from the last binding's typeInfo, and each earlier binding's
      // collectionType is wrapped around it with flatMappedType. Unlike forComprehension, this
      // does not apply bindingColl.
      T.Bindings(bs.init.foldRight(last)((b, acc) => LGType.flatMappedType(b.collectionType, acc)), bs)
    }
}

/*
 * Types calls and object construction into TypedAst nodes, or into accumulated semantic errors.
 * call tries, in order, a function-typed variable of the context, the functions found through the
 * imports (choosing among overloads), and then the built-in constructors with custom-type
 * constructors last. For an imported function, the typed arguments go through three steps: bind
 * infers the type parameters, substitute puts them into the formals and the return type, and
 * conform checks each argument, wrapping it in Convert where it widens. objectCons resolves the
 * object type, types each named member against its declared type, and reports missing required
 * members together with the member errors.
 */
package luego.build.semantic

import luego.build.*
import luego.build.parsing.LuegoAst as A
import luego.build.semantic.ExpressionAnalyzer.{V, all, anExpecting, canWiden, ko, ok}
import luego.build.semantic.TypedAst as T
import luego.types.*
import luego.types.Members.DerivedMember

import scala.collection.mutable
import scala.util.Try

/**
 * Calls `f(a, b)`: of a function-typed variable, of a library function, decision or decision model
 * found through the imports, or of a built-in constructor (Date, DateTime, BigInt, BigDecimal,
 * raise, custom types); and object construction `new T(m = e, ...)`.
 */
object CallAnalyzer {

  def call(g: TypeContext, qid: QualifiedIdentifier, args: Seq[A.Exp], exp: A.Exp)(using imp: ImportsDef): V[T.Exp] =
    // A context binding wins over the imports, but only for a bare name: a name with a member
    // path, such as `a.b`, skips the context and is looked up in the imports.
    g.getElement(qid.id).filter(_ => qid.members.isEmpty) match {
      case Some(FunctionType(ps, r)) =>
        // The count is checked before any argument is typed, so a wrong arity yields a single
        // error.
        if (ps.size != args.size) ko(FunctionAppWrongNumArguments(qid.id, ps.size, args.size, exp))
        else arguments(g, qid.id, ps, args, exp).map(targs => T.ApplyLambdaExpr(r, qid.id, targs))
      case Some(t) => ko(CannotApplyNonFunctionType(qid.id, t, exp))
      case None =>
        // distinct keeps one of equal definitions reached through more than one import, so they do
        // not count as overloads.
        imp.getFunction(PrefixedName.fromQualifiedIdentifier(qid)).distinct match {
          case f :: Nil => function(g, f, args, exp)
          case Nil => builtIn(g, qid, args, exp)
          // Of several functions with this name, the only one that accepts the arguments.
          case fs =>
            // Each candidate with the right arity is fully typed. It succeeds only if exactly one
            // candidate does; two successes, or none, give AmbiguousFunctionName.
            fs.filter(_.signature.paramTypes.size == args.size).map(f => function(g, f, args, exp)).filter(_.isSuccess) match {
              case List(v) => v
              case _ => ko(AmbiguousFunctionName(qid.fullName, fs.map(_.fullName), exp))
            }
        }
    }

  /** Each argument must be a subtype of its formal type or widen to it (then it is converted). */
  private def arguments(g: TypeContext, funId: String, formals: List[LGType], args: Seq[A.Exp], exp: A.Exp)(using ImportsDef): V[List[T.Exp]] =
    // Each argument is typed with its formal as the expectation, so a text literal can become an
    // enumeration value. Argument errors accumulate, and conform runs only once all the arguments
    // have typed.
    all(args.zip(formals).map((a, p) => anExpecting(g, a, p))).andThen(targs => conform(funId, formals, targs, exp))

  private def conform(funId: String, formals: List[LGType], targs: List[T.Exp], exp: A.Exp): V[List[T.Exp]] =
    // The index passed to FunctionAppWrongArgument starts at zero.
    all(targs.zip(formals).zipWithIndex.map { case ((ta, p), i) =>
      val t = ta.typeInfo
      // An Int argument given for a BigDecimal formal is not a subtype, but canWiden accepts it,
      // so it is passed as Convert(arg, Int, BigDecimal).
      if (LGType.isA(t, p)) ok(ta)
      else if (canWiden(t, p)) ok(T.Convert(ta, t, p))
      else ko(FunctionAppWrongArgument(funId, i, p, t, exp))
    })

  /**
   * Binds the type parameters of `formal` from `actual`, structurally through lists, options, sets
   * and tuples. Two numeric bindings of one parameter widen to their common numeric type. Returns
   * false on a formal shape with type parameters that is not handled (function or dictionary).
   */
  private def bind(formal: LGType, actual: LGType, b: mutable.Map[String, LGType]): Boolean = (formal, actual) match {
    // An actual outside the upper bound binds nothing, yet the case still answers true; conform
    // later reports the mismatch against the substituted formal.
    case (TypeParam(tag, ub), _) =>
      if (LGType.isA(actual, ub)) b.get(tag) match {
        case None => b(tag) = actual
        // The earlier binding already covers this actual: it is kept.
        case Some(prev) if LGType.isA(actual, prev) => ()
        // The new actual is the wider type, so it replaces the binding.
        case Some(prev) if LGType.isA(prev, actual) => b(tag) = actual
        case Some(prev) if LGType.isNumericType(prev) && LGType.isNumericType(actual) => b(tag) = LGType.numericResultType(prev, actual)
        // Two unrelated bindings: the first one stays, and the later argument is then checked
        // against it by conform.
        case _ => ()
      }
      true
    // A list formal accepts any ASeq actual and an option formal accepts a Some, binding through
    // their element types.
    case (SeqType(f), a: ASeq) => bind(f, a.elementType, b)
    case (NESeqType(f), NESeqType(a)) => bind(f, a, b)
    case (OptionType(f), a: OptionType) => bind(f, a.elementType, b)
    case (OptionType(f), a: SomeType) => bind(f, a.elementType, b)
    case (SetType(f), a: ASet) => bind(f, a.elementType, b)
    case (NESetType(f), NESetType(a)) => bind(f, a, b)
    // Tuples of different sizes fall through to the last case and bind nothing.
    case (TupleType(fs), TupleType(as)) if fs.size == as.size => fs.zip(as).forall((f, a) => bind(f, a, b))
    // A function or dictionary formal is accepted only when it holds no type parameter; false
    // makes function report ParametricFunctionPatternNotSupported.
    case (_: FunctionType | _: DictType, _) => !formal.isParameterized
    case _ => true
  }

  private def substitute(t: LGType, b: collection.Map[String, LGType]): LGType = t match {
    // A parameter that no argument bound becomes its upper bound.
    case TypeParam(tag, ub) => b.getOrElse(tag, ub)
    case SeqType(e) => SeqType(substitute(e, b))
    case NESeqType(e) => NESeqType(substitute(e, b))
    case OptionType(e) => OptionType(substitute(e, b))
    case SomeType(e) => SomeType(substitute(e, b))
    case SetType(e) => SetType(substitute(e, b))
    case NESetType(e) => NESetType(substitute(e, b))
    case DictType(k, e) => DictType(substitute(k, b), substitute(e, b))
    case TupleType(ts) => TupleType(ts.map(substitute(_, b)))
    case FunctionType(ps, r) => FunctionType(ps.map(substitute(_, b)), substitute(r, b))
    case _ => t
  }

  private def function(g: TypeContext, f: LGFunctionDef, args: Seq[A.Exp], exp: A.Exp)(using ImportsDef): V[T.Exp] = {
    val formals = f.signature.paramTypes
    if (formals.size != args.size) ko(FunctionAppWrongNumArguments(f.name, formals.size, args.size, exp))
    else all(args.zip(formals).map((a, p) => anExpecting(g, a, p))).andThen { targs =>
      val bindings = mutable.Map[String, LGType]()
      // Bindings accumulate over the arguments in order, so a later argument can widen a parameter
      // bound by an earlier one. find stops at the first formal shape that bind cannot handle.
      formals.zip(targs).find((p, ta) => !bind(p, ta.typeInfo, bindings)) match {
        case Some((p, _)) => ko(ParametricFunctionPatternNotSupported(f.name, p, targs.map(_.typeInfo), exp))
        case None =>
          // For a formal `List<T>` and the argument `[1, 2]`, typed NESeq of Int, T is bound to
          // Int. The formal then becomes a list of Int for conform, and a return type T becomes
          // Int.
          conform(f.name, formals.map(substitute(_, bindings)), targs, exp).map { cargs =>
            val r = substitute(f.signature.returnType, bindings)
            f match {
              case nf: NativeFunctionDef => T.ApplyNativeFunctionExpr(r, nf, cargs)
              case dm: DMAsFunction => T.ApplyDMAsFunctionExpr(r, dm, cargs)
              // A decision used as a function receives its input names paired with the converted
              // arguments, together with its body.
              case df: DecisionAsFunction => T.ApplyDecisionAsFunctionExpr(r, df, df.inputParams.map(_._1).zip(cargs), df.body)
            }
          }
      }
    }
  }

  private def intLiteral(a: A.Exp): Option[Int] = a match {
    // toIntOption fails on fractions and on values beyond Int, so such arguments are rejected by
    // ints.
    case A.NumberLiteral(v, _) => v.toIntOption
    // The parser gives a negative literal as a prefix minus around a number, which is undone here.
    case A.Prefixed(A.Minus, A.NumberLiteral(v, _), _) => v.toIntOption.map(-_)
    case A.ParExpression(e, _) => intLiteral(e)
    case _ => None
  }

  private def textLiteral(a: A.Exp): Option[String] = a match {
    case A.StringLiteral(v, _) => Some(v)
    // A number literal keeps its source text, so BigDecimal(1.5) is built from the text "1.5" and
    // not from a Double.
    case A.NumberLiteral(v, _) => Some(v)
    case A.Prefixed(A.Minus, A.NumberLiteral(v, _), _) => Some("-" + v)
    case _ => None
  }

  /** All arguments must be integer literals: date literals are checked when building. */
  private def ints(name: String, n: Int, args: Seq[A.Exp], exp: A.Exp): V[List[Int]] =
    // The argument count is checked before the literals are.
    if (args.size != n) ko(ConstructorWrongNumArguments(name, args.size, exp))
    else all(args.map(a => intLiteral(a).fold(ko(GenericSemanticErrOnChunk(s"$name expects integer literals", a)))(ok)))

  private def builtIn(g: TypeContext, qid: QualifiedIdentifier, args: Seq[A.Exp], exp: A.Exp)(using imp: ImportsDef): V[T.Exp] =
    qid.fullName match {
      case "Date" => ints("Date", 3, args, exp).andThen { case List(y, m, d) =>
        // java.time rejects an impossible date, such as a month of 13, and Try turns that into
        // InvalidDate.
        Try(java.time.LocalDate.of(y, m, d)).fold(t => ko(InvalidDate(t, exp)), _ => ok(T.DateLit(y, m, d)))
      }
      case "DateTime" => ints("DateTime", 6, args, exp).andThen { case List(y, mo, d, h, mi, s) =>
        Try(java.time.LocalDateTime.of(y, mo, d, h, mi, s)).fold(t => ko(InvalidDateTime(t, exp)), _ => ok(T.DateTimeLit(y, mo, d, h, mi, s)))
      }
      case "BigInt" | "BigDecimal" =>
        if (args.size != 1) ko(ConstructorWrongNumArguments(qid.fullName, args.size, exp))
        else textLiteral(args.head) match {
          case None => ko(GenericSemanticErrOnChunk(s"${qid.fullName} expects a literal", args.head))
          // BigInt of a text with a fraction, such as "1.5", throws, giving InvalidBigInt.
          case Some(v) if qid.fullName == "BigInt" => Try(BigInt(v)).fold(t => ko(InvalidBigInt(t, exp)), _ => ok(T.BigIntLit(v)))
          case Some(v) => Try(BigDecimal(v)).fold(t => ko(InvalidBigDecimal(t, exp)), _ => ok(T.BigDecimalLit(v)))
        }
      case "raise" =>
        // Every argument that is not a text literal becomes None, so the match below fails on it.
        args.map {
          case A.StringLiteral(v, _) => Some(v)
          case _ => None
        } match {
          case Seq(Some(m)) => ok(T.RaiseException(m, None))
          case Seq(Some(m), Some(c)) => ok(T.RaiseException(m, Some(c)))
          // Reached for no arguments, for more than two arguments, or for a non-literal argument.
          case _ => ko(GenericSemanticErrOnChunk("raise expects a message and an optional cause, as text literals", exp))
        }
      case name =>
        imp.getType(PrefixedName.fromQualifiedIdentifier(qid)).distinct match {
          // A constructor exists only for a single non-enumeration custom type whose unary
          // operations enable it. Its one argument is typed against the base type and then
          // converted to the custom type.
          case (ct: CustomOpsTypeC) :: Nil if !ct.isInstanceOf[StringEnumType] && ct.unaryOps.constructor =>
            val underlying = ExpressionAnalyzer.baseType(ct)
            if (args.size != 1) ko(ConstructorWrongNumArguments(name, args.size, exp))
            else arguments(g, name, List(underlying), args, exp).map(targs => T.Convert(targs.head, underlying, ct))
          case _ => ko(FunctionNotFound(name, exp))
        }
    }

  def objectCons(g: TypeContext, oc: A.ObjectCons)(using imp: ImportsDef): V[T.Exp] = {
    val typeName = oc.objectClass.fullName
    // Only object types are kept from the types found under this name.
    imp.getType(PrefixedName.fromQualifiedIdentifier(oc.objectClass)).distinct.collect { case ot: ObjType => ot } match {
      case Nil => ko(UnknownType(typeName, Some(oc)))
      // An abstract entity is refused before any member is checked.
      case (et: EntityType) :: Nil if et.isAbstract => ko(AbstractEntityTypeCannotBeInstantiated(et, oc))
      case ot :: Nil =>
        val membersV = all(oc.namedParams.map { case (m, e) =>
          ot.getMember(m) match {
            // Derived members are computed, so a constructor cannot set them.
            case None | Some(_: DerivedMember) => ko(MemberOnObjectValueTypeDoesNotExist(m, ot, oc))
            case Some(member) =>
              val mt = member.getType
              anExpecting(g, e, mt).andThen { te =>
                // The same subtype-or-widen rule that conform applies to function arguments.
                if (LGType.isA(te.typeInfo, mt)) ok(T.MemberExp(mt, m, te))
                else if (canWiden(te.typeInfo, mt)) ok(T.MemberExp(mt, m, T.Convert(te, te.typeInfo, mt)))
                else ko(WrongTypeInMemberAssignment(ot, m, mt, te.typeInfo, oc))
              }
          }
        })
        val passed = oc.namedParams.map(_._1).toSet
        // Each required member that is not passed gives its own error; ko[Unit] lets all of them
        // accumulate.
        val missing = all(ot.requiredMembers.toList.filterNot(m => passed.contains(m.name))
          .map(m => ko[Unit](RequiredConstructorParamMissing(ot, m.name, oc))))
        // both reports the member errors and the missing-member errors together.
        ExpressionAnalyzer.both(membersV, missing).map { case (members, _) => T.ObjectCons(ot, members, oc.name) }
      // Several object types share this name.
      case ts => ko(AmbiguousTypeName(typeName, ts, oc))
    }
  }
}

/*
 * Checks and types expressions: `an` matches on each LuegoAst node, types the sub-nodes and builds
 * the typed node, or hands it to StatementAnalyzer, HigherOrderAnalyzer, CallAnalyzer or
 * PatternAnalyzer. Results are Validations: all and both gather the errors of independent parts,
 * while andThen stops at a failed operand. An expected type flows in through anExpecting, so
 * literals can turn into enumeration values, and operands orders binary operands so that a literal
 * is read against the other side. unify and canWiden insert Convert nodes wherever number kinds
 * meet. The one shared mutable state is the fresh-name counter.
 */
package luego.build.semantic

import luego.build.*
import luego.build.parsing.LuegoAst as A
import luego.build.semantic.TypedAst as T
import luego.enums.Operators.*
import luego.enums.conversions.{ConvToDict, ConvToList, ConvToSet, DictKeys, DictValues}
import luego.runtime.values.EnumVal
import luego.types.*
import luego.utils.functional.scalaz.ApplicativeHelper.foldValidations
import scalaz.{Failure, NonEmptyList, Success, Validation}

import java.util.concurrent.atomic.AtomicInteger
import scala.annotation.targetName

/**
 * Type checker: annotates a parsed expression (LuegoAst) with types, giving a TypedAst that only
 * holds nodes the Transformer lowers. Statements are typed by StatementAnalyzer; lambdas, higher
 * order operators and comprehensions by HigherOrderAnalyzer; calls and object construction by
 * CallAnalyzer; pattern matching by PatternAnalyzer.
 *
 * Sub-expressions are annotated first. Independent sub-expressions accumulate their errors; an
 * operand that failed stops the checks of the node that holds it.
 */
object ExpressionAnalyzer {

  /**
   * With all and both the failures of siblings are combined, while andThen runs nothing after a
   * failure; callers choose between accumulating and stopping.
   */
  type V[X] = Validation[NonEmptyList[SemanticError], X]

  def ok[X](x: X): V[X] = Success(x)
  def ko[X](e: SemanticError): V[X] = Failure(NonEmptyList(e))
  /**
   * Used wherever sibling results do not depend on one another, so the errors of each of them are
   * kept.
   */
  def all[X](vs: Seq[V[X]]): V[List[X]] = foldValidations(vs)
  /** Both values, or the errors of both. */
  def both[X, Y](a: V[X], b: V[Y]): V[(X, Y)] = (a, b) match {
    case (Success(x), Success(y)) => Success((x, y))
    // When both sides fail, the errors of a come before those of b.
    case (Failure(e1), Failure(e2)) => Failure(e1.append(e2))
    case (Failure(e), _) => Failure(e)
    case (_, Failure(e)) => Failure(e)
  }

  /**
   * The counter is global and atomic, so concurrent builds get distinct suffixes: fresh("nav")
   * gives "nav$1", and the next call gives "nav$2".
   */
  private val freshCounter = new AtomicInteger()
  /**
   * A name no source identifier can take (identifiers hold no '$'), and which does not start with
   * '$' (those are system variables for the Transformer).
   */
  def fresh(prefix: String): String = s"$prefix$$${freshCounter.incrementAndGet()}"

  /** The system variables the runtime resolves; all of them are text. */
  val systemVariables: Set[String] = Set("$language", "$country", "$timeZoneDisplayName", "$timeZoneId")

  // ------------------------------------------------------------------------------------------
  // API
  // ------------------------------------------------------------------------------------------

  def annotate(gamma: TypeContext, e: A.Exp, importsDef: ImportsDef): V[T.Exp] =
    // Passes the imports explicitly to the context-parameter form.
    an(gamma, e)(using importsDef)

  /**
   * Both annotate overloads erase to the same JVM signature (context, expression, imports), so
   * this one needs another binary name.
   */
  @targetName("annotateUsing")
  def annotate(gamma: TypeContext, e: A.Exp)(using importsDef: ImportsDef): V[T.Exp] =
    an(gamma, e)

  /** A navigation target (need statements, parameter modifiers): it must end on an object member. */
  def annotate(gamma: TypeContext, qn: A.QualifiedNavigation, importsDef: ImportsDef): V[T.ObjectNav] =
    // Errors of an are passed through unchanged. A bare variable with no member types as a VarRef
    // and is rejected, as is any other result that is not an ObjectNav.
    an(gamma, qn)(using importsDef).andThen {
      case on: T.ObjectNav => ok(on)
      case _ => ko(GenericSemanticErrOnChunk(s"${qn.fullName} is not a navigation", qn))
    }

  /** Like annotate, but a string or enum literal becomes a value of the expected enumeration. */
  def annotateExpecting(gamma: TypeContext, e: A.Exp, expected: LGType, importsDef: ImportsDef): V[T.Exp] =
    anExpecting(gamma, e, expected)(using importsDef)

  /**
   * Types the statements in order, each in the context left by the one before. Stops at the first
   * failing statement: the later ones depend on its context. No scope is opened here.
   */
  def processStatements(gamma: TypeContext, statements: Seq[A.Statement], importsDef: ImportsDef): V[(Seq[T.Statement], TypeContext)] =
    // Statements are appended to a Vector; once the accumulator has failed, andThen skips every
    // later statement.
    statements.foldLeft(ok((Vector.empty[T.Statement], gamma))) { (acc, s) =>
      acc.andThen { case (done, ctx) =>
        // processStatement returns the context after the statement first, then the typed
        // statement; the order is swapped here.
        StatementAnalyzer.processStatement(ctx, s, importsDef).map { case (ctx1, ts) => (done :+ ts, ctx1) }
      }
    }.map { case (ts, ctx) => (ts.toList, ctx) }

  def annotateForComprehension(gamma: TypeContext, fc: A.ForComprehension, importsDef: ImportsDef): V[T.Exp] =
    HigherOrderAnalyzer.forComprehension(gamma, fc)(using importsDef)

  // ------------------------------------------------------------------------------------------
  // dispatch
  // ------------------------------------------------------------------------------------------

  private[semantic] def an(g: TypeContext, exp: A.Exp)(using imp: ImportsDef): V[T.Exp] = exp match {
    case A.NumberLiteral(v, _) => numberLiteral(v, exp)
    case A.StringLiteral(v, _) => ok(T.StrLit(v))
    case A.CharLiteral(c, _) => ok(T.StrLit(c.toString))
    case A.BooleanLiteral(b, _) => ok(T.BoolLit(b))
    case A.NoneLiteral(_) => ok(T.NoneExp)
    case A.EnumLiteral(v, _) => enumLiteral(v, exp)
    // Some(e) is typed as an Option of e's type, not as SomeType.
    case A.SomeCons(e, _) => an(g, e).map(te => T.SomeConsExp(OptionType(te.typeInfo), te))
    case A.TripleQuestionExp(_) => ok(T.TripleQuestionMark)
    case A.ParExpression(e, _) => an(g, e)
    case A.LambdaBody(e, _) => an(g, e)

    // The operand is typed first, and prefixed then checks that its type fits the operator.
    case A.Prefixed(op, e, _) => an(g, e).andThen(te => prefixed(op, te, exp))
    // Higher-order operators are handed over before either operand is typed.
    case A.BinExp(l, op: HOFOp, r, _) => HigherOrderAnalyzer.hof(g, l, op, r, exp)
    case A.BinExp(l, IsAOp, r, _) => isA(g, l, r, exp)
    case A.BinExp(l, op, r, _) => operands(g, l, r).andThen { case (tl, tr) => binary(tl, op, tr, exp) }

    case A.ConditionalExp(c, a, b, _) =>
      both(condition(g, c), both(an(g, a), an(g, b))).map { case (tc, (ta, tb)) =>
        // Both branches are brought to one type by unify, which inserts conversions when they are
        // numbers of different kinds.
        val (t, List(ua, ub)) = unify(List(ta, tb))
        T.Conditional(t, tc, ua, ub)
      }
    case A.ConditionedVal(c, v, _) =>
      both(condition(g, c), an(g, v)).map { case (tc, tv) => T.ConditionedValExp(tc, tv) }
    // The Boolean flag inverts the quantifier: AllExp without it means none is true, and NoneExp
    // without it means all are true.
    case A.AllExp(b, es, _) => conditions(g, es, exp).map(cs => if (b) T.AndExp(cs) else T.NoneTrueExp(cs))
    case A.NoneExp(b, es, _) => conditions(g, es, exp).map(cs => if (b) T.NoneTrueExp(cs) else T.AndExp(cs))
    case A.AtLeastMostExp(typ, num, b, es, _) =>
      val numV = an(g, num).andThen(tn =>
        if (LGType.isA(tn.typeInfo, IntType)) ok(tn) else ko(WrongTypeInExp(IntType, tn.typeInfo, num)))
      both(numV, conditions(g, es, exp)).map { case (tn, cs) =>
        if (typ == A.Least) T.AtLeastNTrueFalseExp(tn, b, cs) else T.AtMostNTrueFalseExp(tn, b, cs)
      }

    case A.VariableRef(id, _) => name(g, id, Nil, exp)
    case A.Identifier(id, _) => name(g, id, Nil, exp)
    case A.QualifiedIdentifierWithPos(qid, _) => name(g, qid.id, qid.members, exp)
    case A.QualifiedNavigation(id, members, _) => name(g, id, members, exp)
    case A.PrefixedNameWithPos(pn, _) =>
      // A prefixed name `a.b.c` is reread as the identifier a followed by the members b and c.
      if (pn.prefix.isEmpty) name(g, pn.name, Nil, exp) else name(g, pn.prefix.head, pn.prefix.tail :+ pn.name, exp)
    // The postfix-attribute flag makes navigate demand a Boolean result.
    case A.Navigation(e, members, postfixAttribute, _) => an(g, e).andThen(te => navigate(te, members, postfixAttribute, exp))
    case A.PresenceCheck(nav, presence, _) => an(g, nav).map(te => T.PresenceCheck(te, presence))

    case A.IntervalExp(e, op, lb, l, r, rb, _) =>
      both(an(g, e), both(an(g, l), an(g, r))).andThen { case (te, (tl, tr)) =>
        // The kind is judged on the base type, so a wrapper over a date is accepted. The value is
        // converted to its base type, while the bounds stay as they were typed.
        val t = baseType(te.typeInfo)
        val boundsOk = LGType.canBeCompared(te.typeInfo, tl.typeInfo) && LGType.canBeCompared(te.typeInfo, tr.typeInfo)
        val kindOk = t == LocalDateType || t == LocalDateTimeType || t == TextType || LGType.isNumericType(t)
        if (boundsOk && kindOk) ok(T.IntervalExp(toBase(te), op, lb, tl, tr, rb))
        else ko(NoOrderBetweenTypesPassedToIntervalExp(tl.typeInfo, tr.typeInfo, exp))
      }
    case A.IsOneOf(l, negation, values, _) =>
      an(g, l).andThen { tl =>
        // Each value is typed with the left side's type as its expectation, so "x" can become an
        // enumeration value. Values that cannot be compared for equality are reported with their
        // index.
        all(values.map(v => anExpecting(g, v, tl.typeInfo))).andThen { tvs =>
          val wrong = tvs.zipWithIndex.collect {
            case (tv, i) if !LGType.canBeEqual(tl.typeInfo, tv.typeInfo) => (i, tl.typeInfo, tv.typeInfo)
          }
          if (wrong.isEmpty) ok(T.IsOneOf(tl, negation, tvs))
          else ko(WrongTypeSubexpressions(exp, wrong, s"the values must be comparable with ${tl.typeInfo}"))
        }
      }

    case A.TupleExp(es, _) =>
      // Tuples hold from 2 to 7 elements, which matches the `_1`…`_7` projections accepted by
      // postfix.
      if (es.size < 2 || es.size > 7) ko(TupleWrongNumArguments(es.size, exp))
      else all(es.map(an(g, _))).map(ts => T.TupleConsExp(TupleType(ts.map(_.typeInfo)), ts))
    case A.PairExp(k, v, _) =>
      both(an(g, k), an(g, v)).map { case (tk, tv) => T.TupleConsExp(TupleType(tk.typeInfo, tv.typeInfo), List(tk, tv)) }
    case A.SeqCons(es, _) =>
      all(es.map(an(g, _))).map { ts =>
        // An empty list is a Seq of Nothing. A non-empty list is an NESeq of the unified element
        // type, so [1, 2] gives NESeqType(Int).
        if (ts.isEmpty) T.CollConsExp(SeqType(NothingType), Nil)
        else { val (t, us) = unify(ts); T.CollConsExp(NESeqType(t), us) }
      }
    case A.SetCons(es, _) =>
      all(es.map(an(g, _))).map { ts =>
        if (ts.isEmpty) T.SetConsExp(SetType(NothingType), Nil)
        else { val (t, us) = unify(ts); T.SetConsExp(NESetType(t), us) }
      }
    case A.DictCons(pairs, _) =>
      all(pairs.map { case (k, v) => both(an(g, k), an(g, v)) }).map { tps =>
        // Keys and values are unified separately, each list converted on its own.
        val (kt, ks) = unify(tps.map(_._1))
        val (vt, vs) = unify(tps.map(_._2))
        T.DictConsExp(kt, vt, ks.zip(vs))
      }
    case A.RangeCons(from, to, by, _) =>
      // With a step given, one whose sign opposes the direction is rejected: from 1 to 10 by -1
      // gives sign 1 times sign -1, which is below 0. When from equals to, the product is 0 and
      // any non-zero step passes.
      if (by.contains(0)) ko(InvalidRange("the step is zero", exp))
      else if (by.exists(s => (to - from).sign * s.sign < 0)) ko(InvalidRange(s"the step ${by.get} goes away from $to", exp))
      else ok(T.RangeExpr(intLit(from), intLit(to), by.map(intLit), inclusive = true))

    // The value is typed expecting the element type. sameKind accepts any value when the element
    // type is Nothing, as for an empty list literal.
    case A.Contains(l, v, _) => container(g, l, exp).andThen { case (tl, elem) =>
      anExpecting(g, v, elem).andThen(tv => sameKind(elem, tv, v).map(T.Contains(tl, _)))
    }
    case A.ContainsOneOf(l, vs, _) => container(g, l, exp).andThen { case (tl, elem) =>
      all(vs.map(v => anExpecting(g, v, elem).andThen(tv => sameKind(elem, tv, v)))).map(T.ContainsOneOf(tl, _))
    }
    // Key membership on dictionaries goes through this case: container refuses dictionaries.
    case A.DictContainsKey(d, k, _) => dictionary(g, d, exp).andThen { case (td, dt) =>
      key(g, k, dt).map(T.DictContainsKey(td, _))
    }
    case A.DictLookup(d, k, _) => dictionary(g, d, exp).andThen { case (td, dt) =>
      // A lookup is typed as the dictionary's value type, elementType.
      key(g, k, dt).map(T.DictLookup(dt.elementType, td, _))
    }

    case be @ A.BlockExp(statements, e, _) =>
      // Only names declared directly in the block are checked for repeats, and this happens before
      // any typing. The statements run in a new child scope of g, and the final expression is
      // typed in the context they leave behind.
      val names = statements.collect { case A.ValDecl(n, _, _, _) => n; case A.VarDecl(n, _, _, _) => n }
      names.groupBy(identity).collectFirst { case (n, occ) if occ.size > 1 => (n, occ.size) } match {
        case Some((n, times)) => ko(RepeatedVarNameInSameScope(n, times, be))
        case None =>
          processStatements(TypeContext(Map.empty, Some(g)), statements, imp).andThen { case (ts, ctx) =>
            an(ctx, e).map(T.Block(ts, _))
          }
      }

    case l: A.LambdaExp => HigherOrderAnalyzer.lambda(g, l)
    case A.LambdaApplication(l, args, _) => HigherOrderAnalyzer.lambdaApplication(g, l, args, exp)
    case f: A.FoldExp => HigherOrderAnalyzer.fold(g, f)
    case s: A.ScanLeftExp => HigherOrderAnalyzer.scanLeft(g, s)
    case c: A.CollectExp => HigherOrderAnalyzer.collect(g, c)
    case fc: A.ForComprehension => HigherOrderAnalyzer.forComprehension(g, fc)
    case bs: A.Bindings => HigherOrderAnalyzer.bindings(g, bs)

    case A.QualifiedIdWithArgs(qid, args, _) => CallAnalyzer.call(g, qid, args, exp)
    case oc: A.ObjectCons => CallAnalyzer.objectCons(g, oc)
    case pm: A.PatternMatchExp => PatternAnalyzer.patternMatch(g, pm)

    // TypeAnnotation (only as an isA operand), FormalParameter, LambdaParameters, Cases,
    // TupleCase, a lone case, binding or collect line
    case _ => ko(ExpressionTypeNotSupported(exp))
  }

  /** A string or enum literal where an enumeration value is expected becomes that value. */
  private[semantic] def anExpecting(g: TypeContext, e: A.Exp, expected: LGType)(using ImportsDef): V[T.Exp] = (e, expected) match {
    // A bare `#value`, or one the enumeration holds, is read against the expected enumeration
    // instead of being searched for in the imports.
    case (A.StringLiteral(s, _), et: StringEnumType) => enumValue(et, s, e)
    case (A.EnumLiteral(v, _), et: StringEnumType) if et.contains(v) || !v.contains('.') => enumValue(et, v, e)
    case (A.ParExpression(inner, _), _) => anExpecting(g, inner, expected)
    // Every other pair ignores the expectation.
    case _ => an(g, e)
  }

  private def isTextLiteral(e: A.Exp): Boolean = e.isInstanceOf[A.StringLiteral] || e.isInstanceOf[A.EnumLiteral]

  /**
   * Both operands of a binary operator. A text or enum literal is typed after the other operand, so
   * that it can become a value of the other operand's enumeration.
   */
  private def operands(g: TypeContext, l: A.Exp, r: A.Exp)(using ImportsDef): V[(T.Exp, T.Exp)] =
    // In `"gold" == tier`, tier is typed first, so "gold" can become a value of tier's
    // enumeration. Otherwise the left side goes first; when both sides are literals, the left one
    // is typed plainly.
    if (isTextLiteral(l) && !isTextLiteral(r))
      an(g, r) match {
        case Success(tr) => anExpecting(g, l, tr.typeInfo).map(tl => (tl, tr))
        // When the first operand fails, the other is still typed, without an expectation, so that
        // its errors are also reported.
        case f @ Failure(_) => both(an(g, l), f)
      }
    else
      an(g, l) match {
        // The right operand is typed expecting the left one's type.
        case Success(tl) => anExpecting(g, r, tl.typeInfo).map(tr => (tl, tr))
        case f @ Failure(_) => both(f, an(g, r))
      }

  // ------------------------------------------------------------------------------------------
  // literals
  // ------------------------------------------------------------------------------------------

  private[semantic] def intLit(i: Int): T.Exp = T.NumLit(IntType, i.toString)

  /**
   * Plain digits are an Integer, or a Long when they do not fit, or a BigInt beyond that; a final
   * L makes a Long; a fraction or an exponent makes a Number (Double). The Transformer drops the
   * last character of a Long literal, so a Long always keeps one suffix character.
   */
  private def numberLiteral(v: String, exp: A.Exp): V[T.Exp] =
    // Traces: "123" gives an Int; "3000000000" gives a Long written "3000000000L"; twenty digits
    // give a BigInt. "5L" stays a Long; digits beyond Long followed by L give a BigInt without the
    // L; "1.5" gives a Double.
    if (v.nonEmpty && v.forall(_.isDigit))
      if (v.toIntOption.isDefined) ok(T.NumLit(IntType, v))
      else if (v.toLongOption.isDefined) ok(T.NumLit(LongType, v + "L"))
      else ok(T.BigIntLit(v))
    else if ((v.endsWith("L") || v.endsWith("l")) && v.init.toLongOption.isDefined) ok(T.NumLit(LongType, v))
    else if ((v.endsWith("L") || v.endsWith("l")) && v.init.nonEmpty && v.init.forall(_.isDigit)) ok(T.BigIntLit(v.init))
    else if (v.toDoubleOption.isDefined) ok(T.NumLit(DoubleType, v))
    else scala.util.Try(BigDecimal(v)).fold(t => ko(InvalidBigDecimal(t, exp)), _ => ok(T.BigDecimalLit(v)))

  private[semantic] def enumValue(et: StringEnumType, v: String, exp: A.Exp): V[T.Exp] =
    // build answers None when the text is not a value of the enumeration.
    EnumVal.build(et, v) match {
      case Some(ev) => ok(T.EnumLit(ev))
      case None => ko(InvalidEnumLiteralValue(et, v, exp))
    }

  /**
   * `#Type.value` names its enumeration; a bare `#value` is looked up in every imported
   * enumeration and must be found in exactly one.
   */
  private def enumLiteral(v: String, exp: A.Exp)(using imp: ImportsDef): V[T.Exp] = {
    def unqualified: V[T.Exp] = {
      // A wildcard import contributes every enumeration of its package, and a named import only
      // that one. The candidates are then kept to those that contain v.
      val candidates = imp.imports.flatMap { case (lp, s) =>
        if (s == "*") lp.getEnumeratedTypes else lp.getEnumeratedType(s).toList
      }.distinct.filter(_.contains(v))
      candidates match {
        case et :: Nil => enumValue(et, v, exp)
        case Nil => ko(EnumTypeNotFound(v, exp))
        case ets => ko(AmbiguousTypeName(v, ets, exp))
      }
    }
    val dot = v.lastIndexOf('.')
    // With no dot, or with a dot in first place, the literal is searched in every enumeration.
    if (dot <= 0) unqualified
    else imp.getEnumType(PrefixedName.fromString(v.take(dot))).distinct match {
      case et :: Nil => enumValue(et, v.drop(dot + 1), exp)
      // When no enumeration has the prefix's name, the whole text is tried as an unqualified
      // value; if that fails too, the prefix is reported as the unknown type.
      case Nil => unqualified match {
        case f @ Failure(_) => ko(EnumTypeNotFound(v.take(dot), exp))
        case s => s
      }
      case ets => ko(AmbiguousTypeName(v.take(dot), ets, exp))
    }
  }

  // ------------------------------------------------------------------------------------------
  // operators
  // ------------------------------------------------------------------------------------------

  private def isBoolean(t: LGType): Boolean = t == BooleanType || t == NothingType

  private[semantic] def condition(g: TypeContext, c: A.Exp)(using ImportsDef): V[T.Exp] =
    // The condition is typed first; predicate then requires it to be a Boolean.
    an(g, c).andThen(predicate(_, c))

  /** A typed condition: it must be a Boolean. */
  private[semantic] def predicate(tc: T.Exp, c: A.Exp): V[T.Exp] =
    // isBoolean also accepts NothingType.
    if (isBoolean(tc.typeInfo)) ok(tc) else ko(WrongTypeForCondition(tc.typeInfo, c))

  private def conditions(g: TypeContext, es: Seq[A.Exp], exp: A.Exp)(using ImportsDef): V[List[T.Exp]] =
    all(es.map(an(g, _))).andThen { tes =>
      val wrong = tes.zipWithIndex.collect { case (te, i) if !isBoolean(te.typeInfo) => (i, BooleanType, te.typeInfo) }
      if (wrong.isEmpty) ok(tes) else ko(WrongTypeSubexpressions(exp, wrong, "every condition must be a Boolean"))
    }

  private def prefixed(op: A.PrefixOp, te: T.Exp, exp: A.Exp): V[T.Exp] = (op, te.typeInfo) match {
    // Not is handled before the numeric check, which would otherwise reject a Boolean operand.
    case (A.Not, t) => if (isBoolean(t)) ok(T.Negation(te)) else ko(WrongTypePassedToUnaryOp(BooleanType, op, t, exp))
    case (_, t) if !LGType.supportsNumericOps(t) => ko(WrongTypePassedToUnaryOp(NumericType, op, t, exp))
    // A unary plus changes nothing and is dropped.
    case (A.Plus, _) => ok(te)
    case (_, t) => te match {
      // A literal is negated in its text: "5" becomes "-5", "-5" becomes "5", and "5L" becomes
      // "-5L".
      case T.NumLit(nt, v) => ok(T.NumLit(nt, negate(v)))
      case T.BigIntLit(v) => ok(T.BigIntLit(negate(v)))
      case T.BigDecimalLit(v) => ok(T.BigDecimalLit(negate(v)))
      case _ =>
        // Any other numeric expression becomes 0 minus e, with a zero of the result's numeric
        // kind.
        val rt = LGType.numericResultType(t, t)
        val zero = rt match {
          case LongType => T.NumLit(LongType, "0L")
          case DoubleType => T.NumLit(DoubleType, "0.0")
          case BigIntType => T.BigIntLit("0")
          case BigDecimalType => T.BigDecimalLit("0")
          case _ => intLit(0)
        }
        ok(T.BinaryArithmetic(rt, zero, Sub, te))
    }
  }

  private def negate(v: String): String = if (v.startsWith("-")) v.drop(1) else "-" + v

  /** The type a custom (wrapper or constrained) type stands on; other types stand for themselves. */
  private[semantic] def baseType(t: LGType): LGType = t match {
    // A wrapper stands on its underlying type, a constrained number on its number type, and
    // constrained text on text.
    case wt: WrapperType => wt.underlying
    case cnt: ConstrainedNumType => cnt.underlying
    case _: ConstrainedTextType => TextType
    case _ => t
  }

  /** The Transformer picks comparators from a basic type: custom-typed values are converted first. */
  private def toBase(te: T.Exp): T.Exp =
    // Convert is added only when the type is a custom one.
    if (baseType(te.typeInfo) == te.typeInfo) te else T.Convert(te, te.typeInfo, baseType(te.typeInfo))

  private def binary(tl: T.Exp, op: InfixOp, tr: T.Exp, exp: A.Exp): V[T.Exp] = {
    val (lt, rt) = (tl.typeInfo, tr.typeInfo)
    op match {
      case aop: ArithmOp =>
        (lt, rt) match {
          // Checked in order: numbers with numbers, then concatenation for Add on text, then
          // element-wise arithmetic on two lists with the same concrete numeric element type,
          // whose result takes the left list's type.
          case _ if LGType.supportsNumericOps(lt) && LGType.supportsNumericOps(rt) =>
            ok(T.BinaryArithmetic(LGType.numericResultType(lt, rt), tl, aop, tr))
          case _ if aop == Add && LGType.isA(lt, TextType) && LGType.isA(rt, TextType) =>
            ok(T.StrAdd(tl, tr))
          case (s1: ASeq, s2: ASeq) if s1.elementType == s2.elementType && s1.elementType.isInstanceOf[NumericExt] && s1.elementType != NumericType =>
            ok(T.ArrayBinaryArithmetic(lt, tl, s1.elementType.asInstanceOf[NumericExt], aop, tr))
          case _ =>
            // These are the operand pairs listed in the error message.
            val accepted = List((NumericType, NumericType)) ++ (if (aop == Add) List((TextType, TextType)) else Nil)
            ko(WrongTypesPassedToBinaryExp(accepted, lt, op, rt, exp))
        }
      case cop: CompOp =>
        val b = baseType(lt)
        // Orderability is judged on the left side's base type, and canBeCompared checks the right
        // side. Only the left side is converted to its base type.
        val ordered = LGType.isNumericType(b) || b.isInstanceOf[StringEnumType] ||
          List(TextType, LocalDateType, LocalDateTimeType, BooleanType).contains(b)
        if (ordered && LGType.canBeCompared(lt, rt)) ok(T.BinComp(toBase(tl), cop, tr))
        else ko(NoOrderBetweenTypesPassedToBinaryExp(lt, op, rt, exp))
      case EqOp | NEqOp =>
        if (!LGType.canBeEqual(lt, rt)) ko(NoEqualityBetweenTypesPassedToBinaryExp(lt, op, rt, exp))
        else if (op == EqOp) ok(T.Equals(tl, tr)) else ok(T.NotEqual(tl, tr))
      case AndOp | OrOp =>
        if (!isBoolean(lt) || !isBoolean(rt)) ko(WrongTypesPassedToBinaryExp(List((BooleanType, BooleanType)), lt, op, rt, exp))
        else if (op == AndOp) ok(T.And(tl, tr)) else ok(T.Or(tl, tr))
      case CoalescingOp =>
        lt match {
          // When the left side is a bare None, an Option of Nothing, the result takes the right
          // side's type.
          case OptionType(NothingType) => ok(T.Coalescing(rt, tl, tr))
          case OptionType(elem) =>
            // With x an Option of BigDecimal, `x ?? 0` widens the Int 0 through Convert, and the
            // result is a BigDecimal.
            if (LGType.isA(rt, elem)) ok(T.Coalescing(elem, tl, tr))
            else if (canWiden(rt, elem)) ok(T.Coalescing(elem, tl, T.Convert(tr, rt, elem)))
            else ko(RightTypeOfCoalescingOpWrong(elem, rt, exp))
          case _ => ko(LeftTypeOfCoalescingOpNotAnOption(lt, exp))
        }
      case _ => ko(ExpressionTypeNotSupported(exp))
    }
  }

  /** `e is a T`: the right operand names an object type. */
  private def isA(g: TypeContext, l: A.Exp, r: A.Exp, exp: A.Exp)(using imp: ImportsDef): V[T.Exp] = {
    val typeV: V[LGType] = r match {
      // An explicit type annotation is built from its type name; any other operand must be a name
      // found in the imports.
      case A.TypeAnnotation(tn, _) => LuegoBuildService.buildTypeFromTN(tn)
      case _ =>
        val pnOpt = r match {
          case A.PrefixedNameWithPos(pn, _) => Some(pn)
          case A.QualifiedIdentifierWithPos(qid, _) => Some(PrefixedName.fromQualifiedIdentifier(qid))
          case A.Identifier(id, _) => Some(PrefixedName(Nil, id))
          case A.VariableRef(id, _) => Some(PrefixedName(Nil, id))
          case _ => None
        }
        pnOpt match {
          case None => ko(ExpressionTypeNotSupported(r))
          case Some(pn) => imp.getType(pn).distinct match {
            case t :: Nil => ok(t)
            case Nil => ko(UnknownType(pn.fullName, Some(r)))
            case ts => ko(AmbiguousTypeName(pn.fullName, ts, r))
          }
        }
    }
    both(an(g, l), typeV).andThen { case (tl, t) =>
      // Both sides must be object types or BaseObjectType.
      val objLike = (x: LGType) => x.isInstanceOf[ObjType] || x == BaseObjectType
      if (objLike(tl.typeInfo) && objLike(t)) ok(T.IsA(tl, t))
      else ko(WrongTypesPassedToBinaryExp(List((BaseObjectType, BaseObjectType)), tl.typeInfo, IsAOp, t, exp))
    }
  }

  /** Numeric widenings the runtime Convert performs. */
  private[semantic] def canWiden(from: LGType, to: LGType): Boolean =
    // Widening from Int, Long and BigInt to BigDecimal is accepted here in addition to
    // supportsImplicitConversion.
    LGType.supportsImplicitConversion(from, to) ||
      (to == BigDecimalType && (from == IntType || from == LongType || from == BigIntType))

  /**
   * The common type of several values. Numbers of different kinds are widened to one of them
   * (through Convert), so that `[1, 2.5]` is a list of Numbers and not of AnyNumber.
   */
  private[semantic] def unify(tes: List[T.Exp]): (LGType, List[T.Exp]) = {
    val types = tes.map(_.typeInfo)
    // Conversion happens only when every type is a concrete number kind and at least two kinds
    // occur; numericResultType is folded pairwise to find the target. If some type cannot widen to
    // it, the common type is used and nothing is converted.
    val numeric = types.forall(t => t.isInstanceOf[NumericExt] && t != NumericType)
    if (numeric && types.distinct.size > 1) {
      val target = types.reduce(LGType.numericResultType)
      if (types.forall(t => t == target || canWiden(t, target)))
        (target, tes.map(te => if (te.typeInfo == target) te else T.Convert(te, te.typeInfo, target)))
      else (LGType.commonType(types), tes)
    }
    else (LGType.commonType(types), tes)
  }

  // ------------------------------------------------------------------------------------------
  // membership and dictionaries
  // ------------------------------------------------------------------------------------------

  private def container(g: TypeContext, l: A.Exp, exp: A.Exp)(using ImportsDef): V[(T.Exp, LGType)] =
    an(g, l).andThen { tl => tl.typeInfo match {
      // Dictionaries are refused as containers; DictContainsKey is their membership test.
      case _: DictType => ko(LeftSideRequirementError(tl.typeInfo, NotAContainer, exp))
      case ct: CollectionTypeC => ok((tl, ct.elementType))
      case t => ko(LeftSideRequirementError(t, NotAContainer, exp))
    }}

  private def sameKind(elem: LGType, tv: T.Exp, v: A.Exp): V[T.Exp] =
    // Equality with the element type is enough; a Nothing element type accepts any value.
    if (LGType.canBeEqual(elem, tv.typeInfo) || elem == NothingType) ok(tv) else ko(WrongTypeInExp(elem, tv.typeInfo, v))

  private def dictionary(g: TypeContext, d: A.Exp, exp: A.Exp)(using ImportsDef): V[(T.Exp, DictType)] =
    an(g, d).andThen { td => td.typeInfo match {
      case dt: DictType => ok((td, dt))
      case t => ko(LeftSideRequirementError(t, NotADictionary, exp))
    }}

  private def key(g: TypeContext, k: A.Exp, dt: DictType)(using ImportsDef): V[T.Exp] =
    anExpecting(g, k, dt.keyType).andThen { tk =>
      // The key must be a subtype of the key type; an empty dictionary, whose key type is Nothing,
      // accepts any key.
      if (LGType.isA(tk.typeInfo, dt.keyType) || dt.keyType == NothingType) ok(tk) else ko(WrongTypeInExp(dt.keyType, tk.typeInfo, k))
    }

  // ------------------------------------------------------------------------------------------
  // names and navigation
  // ------------------------------------------------------------------------------------------

  /**
   * A name with members: a variable (then navigation), a system variable, an enumeration value
   * `Type.value`, or a function without parameters.
   */
  private def name(g: TypeContext, id: String, members: Seq[String], exp: A.Exp)(using imp: ImportsDef): V[T.Exp] =
    // Lookup order: variables of the context, then system variables, then an enumeration value
    // `Type.value`, and last a function without parameters. A variable named like an enumeration
    // type hides that type.
    g.getElement(id) match {
      case Some(t) => navigate(T.VarRef(t, id), members, false, exp)
      case None if id.startsWith("$") =>
        if (systemVariables.contains(id)) navigate(T.VarRef(TextType, id), members, false, exp)
        else ko(UnknownVariable(id, exp))
      case None =>
        val enumTypes =
          if (members.isEmpty) Nil
          else imp.getEnumType(PrefixedName.fromQualifiedIdentifier(QualifiedIdentifier(id, members.init))).distinct
        enumTypes match {
          case et :: Nil => enumValue(et, members.last, exp)
          case _ :: _ => ko(AmbiguousTypeName(QualifiedIdentifier(id, members.init).fullName, enumTypes, exp))
          case Nil =>
            val qid = QualifiedIdentifier(id, members)
            // Only functions without parameters count here, and CallAnalyzer.call resolves the
            // name again with no arguments.
            val funs = imp.getFunction(PrefixedName.fromQualifiedIdentifier(qid)).filter(_.signature.paramTypes.isEmpty)
            if (funs.nonEmpty) CallAnalyzer.call(g, qid, Nil, exp)
            else ko(UnknownVariable(id, exp))
        }
    }

  /**
   * Member by member: object members extend an ObjectNav; `?m` (safe navigation) maps over an
   * optional object; on other types a member is a postfix operation (size, head, sum, str, _1...).
   */
  private[semantic] def navigate(origin: T.Exp, members: Seq[String], postfixAttribute: Boolean, exp: A.Exp): V[T.Exp] = {
    // The fold stops at the first member that fails.
    val result = members.foldLeft(ok(origin)) { (acc, m) => acc.andThen(cur => step(cur, m, exp)) }
    // A postfix attribute must end on a Boolean, as `list.isEmpty` does.
    if (!postfixAttribute || members.isEmpty) result
    else result.andThen { te =>
      if (te.typeInfo == BooleanType) ok(te) else ko(PostfixMemberNotBoolean(members.last, te.typeInfo, exp))
    }
  }

  private def lastName(e: T.Exp): String = e match {
    // This is the name used in the optional-navigation error, or "?" when there is none.
    case T.ObjectNav(_, els) => els.last._1
    case T.VarRef(_, id) => id
    case _ => "?"
  }

  private def step(cur: T.Exp, m: String, exp: A.Exp): V[T.Exp] = {
    val t = cur.typeInfo
    // On an Option of an object, the object is bound to a fresh name and the member is read from
    // it. A collection member is flattened, and any other member gives an Option of the member's
    // type. On a type that is not an optional object, the `?` is ignored.
    if (m.startsWith("?")) {
      val mm = m.drop(1)
      t match {
        case OptionType(ot: ObjType) =>
          ot.getMember(mm) match {
            case None => ko(MemberNotFound(mm, ot, exp))
            case Some(mem) =>
              val v = fresh("nav")
              val body = T.ObjectNav(T.VarRef(ot, v), List((mm, mem.getType)))
              mem.getType match {
                case inner: CollectionTypeC if !inner.isInstanceOf[DictType] =>
                  ok(T.FlatMap(LGType.flatMappedType(OptionType(ot), inner), cur, v, ot, body))
                case mt => ok(T.FunctorMap(OptionType(mt), cur, v, ot, body))
              }
          }
        case _ => step(cur, mm, exp)
      }
    }
    else t match {
      // Object members in a row merge into one ObjectNav, so `a.b.c` gives ObjectNav(VarRef a,
      // [(b, …), (c, …)]).
      case ot: ObjType if ot.getMember(m).isDefined =>
        val mt = ot.getMember(m).get.getType
        cur match {
          case T.ObjectNav(o, els) => ok(T.ObjectNav(o, els :+ (m, mt)))
          case _ => ok(T.ObjectNav(cur, List((m, mt))))
        }
      // On an object type, str is the only name other than a member that reaches postfix.
      case _: ObjType if m != "str" => ko(MemberNotFound(m, t, exp))
      // A plain dot on an optional object is refused even when the member exists; `?m` is the form
      // that maps over the option.
      case OptionType(ot: ObjType) if ot.getMember(m).isDefined => ko(DotNavigationOnOptionalMember(lastName(cur), t, exp))
      case _ => postfix(cur, m, exp)
    }
  }

  private def numericElement(t: LGType): Option[NumericExt] = baseType(t) match {
    // AnyNumber is excluded, and a wrapper over a number is accepted through its base type.
    case n: NumericExt if n != NumericType => Some(n)
    case _ => None
  }

  /** Operands of Head, Last, Reverse... must be references: other values are bound to a name first. */
  private def withRef(e: T.Exp)(f: T.ARef => T.Exp): T.Exp = e match {
    // A reference is passed as it is. Any other expression is first bound to a fresh name in a
    // one-declaration block, so the operation receives a reference.
    case r: T.ARef => f(r)
    case _ =>
      val v = fresh("ref")
      T.Block(List(T.ValDecl(v, e)), f(T.VarRef(e.typeInfo, v)))
  }

  /**
   * The pattern covers only `_1` to `_7`, the tuple sizes that TupleExp allows.
   */
  private val tupleProjection = "_([1-7])".r

  private def postfix(e: T.Exp, m: String, exp: A.Exp): V[T.Exp] = {
    val t = e.typeInfo
    def coll(f: CollectionTypeC => V[T.Exp]): V[T.Exp] = t match {
      case ct: CollectionTypeC => f(ct)
      case _ => ko(OperationRequiresCollection(m, t, exp))
    }
    def multi(f: CollectionTypeC => V[T.Exp]): V[T.Exp] = t match {
      // Options, Somes and dictionaries hold at most one element or pairs, so multi-element
      // operations refuse them.
      case _: OptionType | _: SomeType | _: DictType => ko(OperationRequiresMultiCollection(m, t, exp))
      case ct: CollectionTypeC => f(ct)
      case _ => ko(OperationRequiresCollection(m, t, exp))
    }
    // Non-emptiness comes from the static type. head, last and mean need an NESeq, an NESet or a
    // Some; a plain Seq is refused whatever it holds.
    val nonEmpty = t.isInstanceOf[NESeqType] || t.isInstanceOf[NESetType] || t.isInstanceOf[SomeType]
    m match {
      case "size" => coll(_ => ok(T.SizeOf(e)))
      case "isEmpty" => coll(_ => ok(T.Empty(true, e)))
      case "nonEmpty" => coll(_ => ok(T.Empty(false, e)))
      case "head" | "last" =>
        coll(ct => if (!nonEmpty) ko(OperationRequiresNECollection(m, t, exp))
          else ok(withRef(e)(r => if (m == "head") T.Head(ct.elementType, r) else T.Last(ct.elementType, r))))
      case "headOption" | "lastOption" =>
        multi(ct => ok(withRef(e)(r =>
          if (m == "headOption") T.HeadOption(OptionType(ct.elementType), r) else T.LastOption(OptionType(ct.elementType), r))))
      case "sum" | "product" =>
        coll(ct => numericElement(ct.elementType) match {
          case Some(n) if !ct.isInstanceOf[DictType] => ok(if (m == "sum") T.Sum(n, e) else T.Prod(n, e))
          case _ => ko(OperationRequiresNumCollection(m, t, exp))
        })
      case "mean" =>
        (t, t match { case ct: CollectionTypeC => numericElement(ct.elementType); case _ => None }) match {
          case (_, Some(n)) if nonEmpty => ok(T.Mean(n, e))
          case _ => ko(OperationRequiresNENumCollection(m, t, exp))
        }
      case "meanOption" =>
        coll(ct => numericElement(ct.elementType) match {
          // Dictionaries are refused even when their values are numbers.
          case Some(n) if !ct.isInstanceOf[DictType] => ok(T.MeanOption(n, e))
          case _ => ko(OperationRequiresNumCollection(m, t, exp))
        })
      case "reverse" =>
        // Sets pass multi but are refused, since only ordered sequences reverse.
        multi(ct => if (ct.isInstanceOf[ASeq]) ok(withRef(e)(r => T.Reverse(t, r))) else ko(OperationRequiresMultiCollection(m, t, exp)))
      case "flatten" =>
        coll {
          case _: DictType => ko(OperationRequiresCollection(m, t, exp))
          case ct => ct.elementType match {
            // A list of lists flattens to the type given by flatMappedType.
            case inner: CollectionTypeC if !inner.isInstanceOf[DictType] => ok(T.Flatten(LGType.flatMappedType(ct, inner), e))
            case _ => ko(OperationRequiresCollection(m, ct.elementType, exp))
          }
        }
      case "toList" => coll(ct => ok(T.ConvertColl(LGType.toListType(ct), ConvToList, e)))
      case "toSet" => coll {
        case _: DictType => ko(OperationRequiresCollection(m, t, exp))
        case ct => ok(T.ConvertColl(LGType.toSetType(ct), ConvToSet, e))
      }
      case "toDict" => coll(ct => ct.elementType match {
        // Only a collection of pairs, other than a dictionary, converts to a dictionary.
        case TupleType(Seq(k, v)) if !ct.isInstanceOf[DictType] => ok(T.ConvertColl(DictType(k, v), ConvToDict, e))
        case _ => ko(OperationRequiresTuple(m, t, exp))
      })
      case "zipWithIndex" =>
        // Each element is paired with an Int index that starts at 0.
        multi(ct => ok(withRef(e)(r => T.ZipWithIndex(LGType.mappedType(LGType.toListType(ct), TupleType(ct.elementType, IntType)), r, 0))))
      case tupleProjection(d) =>
        val i = d.toInt
        t match {
          // Projections count from 1, so `_2` reads nthType(1). On a pair, `_3` gives
          // OperationRequiresLargerTuple.
          case tt: TupleType if i <= tt.size => ok(withRef(e)(r => T.TupleElement(i, tt.nthType(i - 1), r)))
          case tt: TupleType => ko(OperationRequiresLargerTuple(m, tt, exp))
          case _ => ko(OperationRequiresTuple(m, t, exp))
        }
      case "keys" | "values" => t match {
        case dt: DictType =>
          // keys gives a Set of the key type, and values a Seq of the value type.
          ok(if (m == "keys") T.DictPart(SetType(dt.keyType), DictKeys, e) else T.DictPart(SeqType(dt.elementType), DictValues, e))
        case _ => ko(LeftSideRequirementError(t, NotADictionary, exp))
      }
      case "str" =>
        val allowed = t match {
          // A custom type allows str only when its unary operations allow conversion to text;
          // basic types always do.
          case ct: CustomOpsTypeC => ct.unaryOps.conversionToText
          case _: BasicTypeC => true
          case _ => false
        }
        if (allowed) ok(T.ToString(e)) else ko(ConversionToStringNotAllowed(t, exp))
      case "length" =>
        // length applies only to text, including subtypes of text.
        if (LGType.isA(t, TextType)) ok(T.StrLen(e)) else ko(WrongTypeInExp(TextType, t, exp))
      case _ => ko(MemberNotFound(m, t, exp))
    }
  }
}

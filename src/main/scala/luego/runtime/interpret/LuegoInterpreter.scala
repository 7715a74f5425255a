package luego.runtime.interpret

import java.time.{LocalDate, LocalDateTime}

import luego.enums.Operators
import luego.runtime.NumericOperations
import luego.runtime.execlogic.*
import luego.runtime.interpret.EvalValues.*
import luego.runtime.results.*
import luego.runtime.values.*
import luego.types.*
import luego.types.Members.*

import scala.collection.mutable

/**
 * Evaluates runtime expressions (luego.runtime.execlogic) to a [[Result]].
 *
 * `context` holds the nodes of a decision model (a [[LazyContext]]) or nothing ([[NoContext]]).
 * `dataModel` and `runtimePath` may be null; they are only read to load a called decision model
 * (DecisionModelApp). An interpreter with a LazyContext keeps the node results of the current
 * call in that context, so calls on it must not run concurrently.
 *
 * Missing data: an object member absent from its object gives
 * `MissingGroup(MissingElt(object location, object type, member, member type, kind))`, where the
 * member type is the one of the navigation (with its multiplicity), the location is the path of
 * the object among the inputs (its type name for an object built in an expression), and `kind` is
 * "attribute", "has" or "uses". Strict operators evaluate all operands and merge their missing
 * groups; an exception wins over missing data, the leftmost one over later ones. And, AtLeast,
 * ForAll, Find, if, `??`, pattern matching and option folding evaluate only what they need; a
 * known absence (None) is not missing data.
 *
 * Decisions taken where the IR leaves a choice:
 *  - TupProj's index is the source number, 1-based (`_1` is the first element).
 *  - DictLookup gives the value stored under the key (not an Option); an absent key is an
 *    EvalCustomException.
 *  - Eq: entities by identity, structs by their attributes, an enum equals its text, numbers by
 *    value (see [[EvalValues.eqv]]).
 *  - A `...WithSysVars` native function receives the SystemVars as its first argument.
 *  - A lambda body sees the captured values, its arguments and the system variables only.
 *  - While / DoWhile: `maxIterations` bounds the loop; reaching it while the condition still holds
 *    gives EvalBoundedIterationException(max, max). With `exactNumIter`, the loop must run exactly
 *    `maxIterations` times; a condition that turns false earlier gives
 *    EvalBoundedIterationException(actual, max).
 *  - A Let / Var bound to missing data or an error keeps that issue; it surfaces where the name is
 *    used.
 */
class LuegoInterpreter(val context: AContext, val dataModel: DataModel, val runtimePath: os.Path)
    extends CollectionEval with StatementEval {

  /** Evaluates `e` in the caller's evaluation context. */
  def evaluate(e: Exp)(using ctx: RuntimeEvalContext): Result[Any] = eval(e)

  /**
   * Decision-model entry: binds the top parameters and aliases (as inputs of the model, forgetting
   * the node results of an earlier call), then evaluates `e`.
   */
  def evaluate(e: Exp)(topParams: Map[String, Any], aliases: Seq[(String, Any)])
              (using src: SystemRuntimeContext): Result[Any] = {
    val params = topParams ++ aliases
    context.setTopParams(params)
    eval(e)(using new ParamRuntimeContext(params, src))
  }

  /**
   * The root `e` under `rootName` first, then every other node of the model in name order (the
   * inputs are not listed).
   */
  def evaluateDeep(rootName: String, e: Exp)(topParams: Map[String, Any], aliases: Seq[(String, Any)])
                  (using src: SystemRuntimeContext): Seq[(String, Result[Any])] = {
    val root = evaluate(e)(topParams, aliases)
    val nodeCtx = ParamRuntimeContext(src)
    (rootName -> root) +: context.expressionMap.keys.toSeq.sorted.filter(_ != rootName)
      .map(name => name -> eval(Ref(name))(using nodeCtx))
  }

  /** Evaluates one node; any exception thrown on the way becomes an EvalNativeException. */
  def eval(e: Exp)(using ctx: RuntimeEvalContext): Result[Any] =
    ResultOps.handleException(evalNode(e))

  /** Evaluates all of `es`, then applies `f` to their values (§ strict operators). */
  def strict(es: Seq[Exp])(f: List[Any] => Any)(using RuntimeEvalContext): Result[Any] =
    sequence(es.map(eval)).map(f)

  def strictR(es: Seq[Exp])(f: List[Any] => Result[Any])(using RuntimeEvalContext): Result[Any] =
    sequence(es.map(eval)) match {
      case Known(vs) => f(vs)
      case issue: Issue => issue
    }

  /** Evaluates `e` with the given names bound in a local scope. */
  def evalWith(e: Exp, bindings: (String, Any)*)(using ctx: RuntimeEvalContext): Result[Any] =
    eval(e)(using LocalRuntimeContext(ctx, bindings*))

  /** A known Boolean, otherwise an EvalCustomException. */
  def asBool(r: Result[Any]): Result[Boolean] = r match {
    case Known(b: Boolean) => Known(b)
    case Known(other) => EvalCustomException(s"Boolean expected, got $other")
    case issue: Issue => issue
  }

  /** An identifier: local and parameter scopes, then the model's inputs and nodes (memoised). */
  def resolveRef(id: String)(using ctx: RuntimeEvalContext): Result[Any] = ctx.resolve(id) match {
    case Some(issue: Issue) => issue
    case Some(v) => Known(v)
    case None => context.result(id) match {
      case Some(r) => r
      case None => context.expressionMap.get(id) match {
        case Some(retriever) =>
          val r = ResultOps.handleException(eval(retriever.exp)(using ParamRuntimeContext(ctx.root)))
          context.store(id, r)
          r
        case None => EvalCustomException(s"Unknown identifier $id")
      }
    }
  }

  private def evalNode(e: Exp)(using ctx: RuntimeEvalContext): Result[Any] = e match {
    // literals
    case ILit(v) => Known(v)
    case LLit(v) => Known(v)
    case DLit(v) => Known(v)
    case BILit(s) => Known(BigInt(s))
    case BDLit(s) => Known(BigDecimal(s))
    case SLit(s) => Known(s)
    case BLit(b) => Known(b)
    case EnumLit(ev) => Known(ev)
    case DateLit(y, m, d) => Known(LocalDate.of(y, m, d))
    case DTimeLit(y, m, d, h, mi, s) => Known(LocalDateTime.of(y, m, d, h, mi, s))

    // references
    case Ref(id) => resolveRef(id)
    case SysVar(id) => ctx.root.resolve(id).fold[Result[Any]](EvalCustomException(s"Unknown system variable $id"))(Known(_))
    case Nav(obj, elems) => eval(obj) match {
      case Known(v) => navigate(v, elems)
      case issue: Issue => issue
    }
    case TupProj(tup, i, _) => strict(List(tup))(vs => vs.head.asInstanceOf[Product].productElement(i - 1))
    case Identity(arg) => eval(arg)

    // strings
    case ToStr(x) => strict(List(x)) {
      case List(ev: EnumVal) => ev.asString
      case List(v) => String.valueOf(v)
    }
    case SLen(x) => strict(List(x))(vs => vs.head.asInstanceOf[String].length)
    case Concat(elems) => strict(elems)(_.mkString)

    // numbers
    case BinAr(l, op, r) => strict(List(l, r))(vs => arith(op, vs(0), vs(1)))
    case ArrBinAr(l, t, op, r) => strict(List(l, r)) { vs =>
      val left = items(vs(0)).map(toNum(_, t))
      val right = vs(1) match {
        case c: (Array[?] | Iterable[?]) => items(c).map(toNum(_, t))
        case scalar => IndexedSeq.fill(left.size)(toNum(scalar, t))
      }
      val res = NumericOperations.arrayOp(arrayOf(t, left), arrayOf(t, right), t, op)
      if (LGType.isScalaPrimitiveType(t)) res else res.toList
    }
    case Sum(t, c) => strict(List(c))(vs => items(vs.head).foldLeft(toNum(0, t))(NumericOperations.plus))
    case Prod(t, c) => strict(List(c))(vs => items(vs.head).foldLeft(toNum(1, t))(NumericOperations.mult))
    case Mean(t, c) => strict(List(c))(vs => mean(t, items(vs.head)))
    case MeanOpt(t, c) => strict(List(c)) { vs =>
      val xs = items(vs.head)
      if (xs.isEmpty) None else Some(mean(t, xs))
    }
    case Size(c) => strict(List(c))(vs => items(vs.head).size)
    case NumSat(conds, expect) => strict(conds)(_.count(_ == expect))
    case Convert(x, _, to) => eval(x) match {
      case Known(v) => convert(v, to)
      case issue: Issue => issue
    }
    case RaiseException(msg, cause) => strictR(msg :: cause.toList)(vs =>
      EvalCustomException(vs.head.toString, vs.tail.headOption.map(_.toString)))

    // booleans and comparisons
    case Not(x) => asBool(eval(x)).map(!_)
    case And(elems) => lazyAnd(elems.iterator.map(x => () => eval(x)))
    case AtLeast(n, expect, conds) => eval(n) match {
      case Known(k: Int) => atLeast(k, expect, conds)
      case Known(other) => EvalCustomException(s"Integer expected, got $other")
      case issue: Issue => issue
    }
    case Eq(l, r) => strictR(List(l, r))(vs => eqv(vs(0), vs(1)))
    case NComp(l, op, r) => strict(List(l, r))(vs => comp(op, compare(vs(0), vs(1))))
    case SComp(l, op, r) => strict(List(l, r))(vs => comp(op, compare(vs(0), vs(1))))
    case DComp(l, op, r) => strict(List(l, r))(vs => comp(op, compare(vs(0), vs(1))))
    case DTimeComp(l, op, r) => strict(List(l, r))(vs => comp(op, compare(vs(0), vs(1))))
    case BComp(l, op, r) => strict(List(l, r))(vs => comp(op, compare(vs(0), vs(1))))
    case EnumComp(t, l, op, r) => strict(List(l, r))(vs => comp(op, compare(vs(0), vs(1), Some(t))))
    case IsA(x, t) => strict(List(x))(vs => HasType.valueHasType(vs.head, t))
    case Present(nav, flag) => eval(nav) match {
      case Known(None) | _: MissingGroup => Known(!flag)
      case Known(_) => Known(flag)
      case ex: EvalException => ex
    }
    case HasVal(_, _) => EvalNativeException(new UnsupportedOperationException("HasVal has no defined meaning"))

    // conditionals and options
    case IfThenElse(c, t, f) => asBool(eval(c)) match {
      case Known(b) => eval(if (b) t else f)
      case issue: Issue => issue
    }
    case Conditional(lines) => conditional(lines)
    case Coalescing(opt, elseExp) => eval(opt) match {
      case Known(Some(v)) => Known(v)
      case Known(None) => eval(elseExp)
      case Known(other) => EvalCustomException(s"Option expected, got $other")
      case issue: Issue => issue
    }
    case OptVal(when, x) => asBool(eval(when)) match {
      case Known(true) => eval(x).map(Some(_))
      case Known(false) => Known(None)
      case issue: Issue => issue
    }
    case SomeE(x) => eval(x).map(Some(_))
    case NoneE => Known(None)
    case FoldOptL(option, default, p, lambda) => eval(option) match {
      case Known(Some(v)) => evalWith(lambda, p -> v)
      case Known(None) => eval(default)
      case Known(other) => EvalCustomException(s"Option expected, got $other")
      case issue: Issue => issue
    }

    // tuples and objects
    case Tup(elems) => strict(elems)(vs => Tuple.fromArray(vs.map(_.asInstanceOf[AnyRef]).toArray))
    case Obj(ot, mappings, id) => strictR(mappings.map(_._2))(vs => construct(ot, mappings.map(_._1).zip(vs), id))

    // blocks and pattern matching (StatementEval)
    case Block(stmts, x) => block(stmts, x)
    case PatternMatch(on, cases) => patternMatch(on, cases)

    // functions
    case Lambda(args, toCapture, body) =>
      Known(Closure(args, toCapture.map(n => n -> (resolveRef(n) match {
        case Known(v) => v
        case issue => issue
      })), body))
    case c: Closure => Known(c)
    case LambdaApp(name, args) => resolveRef(name) match {
      case Known(f) => strictR(args)(vs => applyFun(f, vs))
      case issue: Issue => issue
    }
    case NativeFunApp(funDef, args) => strict(args)(vs => callNative(funDef, vs))
    case DecisionApp(_, args, body) => strictR(args.map(_._2))(vs =>
      eval(body)(using new ParamRuntimeContext(args.map(_._1).zip(vs).toMap, ctx.root)))
    case DecisionModelApp(funDef, nodeName, args) => strictR(args)(vs => callModel(funDef, nodeName, vs))

    case other => collectionNode(other)
  }

  private def arith(op: Operators.ArithmOp, x: Any, y: Any): Any = op match {
    case Operators.Add => NumericOperations.plus(x, y)
    case Operators.Sub => NumericOperations.minus(x, y)
    case Operators.Mul => NumericOperations.mult(x, y)
    case Operators.Div => NumericOperations.div(x, y)
    case Operators.Rem => NumericOperations.remainder(x, y)
  }

  private def arrayOf(t: NumericExt, xs: Seq[Any]): Any = t match {
    case BigIntType => xs.map(_.asInstanceOf[BigInt]).toArray
    case BigDecimalType => xs.map(_.asInstanceOf[BigDecimal]).toArray
    case _ => seqOf(t, xs)
  }

  /** Integer, Long and Number elements give a Number mean; BigInteger and BigDecimal a BigDecimal. */
  private def mean(t: NumericExt, xs: Seq[Any]): Any = {
    if (xs.isEmpty) throw new IllegalArgumentException("mean of an empty collection")
    val sum = xs.foldLeft(toNum(0, t))(NumericOperations.plus)
    NumericOperations.div(toNum(sum, if (t == BigIntType || t == BigDecimalType) BigDecimalType else DoubleType), xs.size)
  }

  private def comp(op: Operators.CompOp, c: Int): Boolean = op match {
    case Operators.Lt => c < 0
    case Operators.LtEq => c <= 0
    case Operators.Gt => c > 0
    case Operators.GtEq => c >= 0
  }

  /**
   * At least n of the conditions equal `expect`; decided as soon as enough hits are known, or too
   * many misses are; otherwise the missing groups of the undecided conditions.
   */
  private def atLeast(n: Int, expect: Boolean, conds: List[Exp])(using RuntimeEvalContext): Result[Boolean] = {
    var hits = 0
    var misses = 0
    var groups = List.empty[MissingGroup]
    val it = conds.iterator
    while (it.hasNext && hits < n && conds.size - misses >= n) {
      asBool(eval(it.next())) match {
        case Known(b) => if (b == expect) hits += 1 else misses += 1
        case mg: MissingGroup => groups = mg :: groups
        case ex: EvalException => return ex
      }
    }
    if (hits >= n) Known(true)
    else if (conds.size - misses < n) Known(false)
    else MissingGroup.reduce(groups.reverse)
  }

  private def conditional(lines: List[AConditionalLine])(using RuntimeEvalContext): Result[Any] = lines match {
    case Nil => EvalCustomException("no condition holds")
    case OtherwiseLine(value) :: _ => eval(value)
    case ConditionalLine(cond, value) :: rest => asBool(eval(cond)) match {
      case Known(true) => eval(value)
      case Known(false) => conditional(rest)
      case issue: Issue => issue
    }
    case other :: _ => EvalNativeException(new UnsupportedOperationException(other.getClass.getName))
  }

  /** Walks `elems` from the object `start`; an absent member is missing data (see the class doc). */
  def navigate(start: Any, elems: List[(String, LGType)])(using ctx: RuntimeEvalContext): Result[Any] =
    elems.foldLeft[Result[Any]](Known(start)) {
      case (Known(ov: ObjectVal), (name, memberType)) =>
        ov.member(name)(using this, ctx.root) match {
          case Some(r: Result[?]) => r
          case Some(v) => Known(v)
          case None =>
            val target = if (ov.location == null) ov.objectType.name else ov.location
            MissingGroup(MissingElt(target, ov.objectType, name, memberType, memberKind(ov, name)))
        }
      case (Known(other), (name, _)) => EvalCustomException(s"Cannot read member $name of $other")
      case (issue: Issue, _) => issue
    }

  /**
   * Sets the member `name` of `ov`: an attribute, or a relationship with the setter of its kind and
   * multiplicity. Used by object construction and by ParamModifier.
   */
  def setMember(ov: ObjectVal, name: String, v: Any): Option[DataRuntimeError] = ov match {
    case ev: EntityVal if ev.entityType.getDirectRelationship(name).nonEmpty =>
      val rel = ev.entityType.getDirectRelationship(name).get
      def objs = items(v).toList.map(_.asInstanceOf[ObjectVal])
      (rel.relType, rel.targetMultiplicity) match {
        case (Has, One) => ev.hasOne(name, v.asInstanceOf[ObjectVal])
        case (Has, ZeroOrOne) => ev.hasZeroOrOne(name, v.asInstanceOf[Option[ObjectVal]])
        case (Has, Many(_)) => ev.hasMany(name, objs)
        case (Has, OneOrMore(_)) => ev.hasOneOrMore(name, objs.head, objs.tail)
        case (_, One) => ev.usesOne(name, v.asInstanceOf[ObjectVal])
        case (_, ZeroOrOne) => ev.usesZeroOrOne(name, v.asInstanceOf[Option[ObjectVal]])
        case (_, Many(_)) => ev.usesMany(name, objs)
        case (_, OneOrMore(_)) => ev.usesOneOrMore(name, objs.head, objs.tail)
      }
    case _ => ov.set(name, v).left.toOption
  }

  /** Builds a struct or entity, then checks the type's constructor postcondition. */
  private def construct(ot: ObjType, members: List[(String, Any)], id: Option[String])
                       (using ctx: RuntimeEvalContext): Result[Any] = {
    val ov: ObjectVal = ot match {
      case st: StructType => StructVal(st)
      case et: EntityType => EntityVal(et)
      case other => throw new IllegalArgumentException(s"Cannot build an object of type $other")
    }
    id.foreach(ov.location = _)
    members.iterator.map((n, v) => setMember(ov, n, v)).collectFirst { case Some(err) => err } match {
      case Some(err) => EvalRuntimeException(err)
      case None => ot.consPostcondition match {
        case None => Known(ov)
        case Some((varId, pc)) => asBool(eval(pc)(using ParamRuntimeContext(ctx.root, varId -> ov))) match {
          case Known(true) => Known(ov)
          case Known(false) => EvalCustomException(s"postcondition of ${ot.name} not satisfied")
          case issue: Issue => issue
        }
      }
    }
  }

  /** Applies a closure or a Scala function value to argument values. */
  def applyFun(f: Any, args: List[Any])(using ctx: RuntimeEvalContext): Result[Any] = f match {
    case Closure(params, captured, body) =>
      eval(body)(using LocalRuntimeContext(ctx.root, (captured ++ params.map(_._1).zip(args))*))
    case _ => Known(args match {
      case Nil => f.asInstanceOf[() => Any]()
      case List(a) => f.asInstanceOf[Any => Any](a)
      case List(a, b) => f.asInstanceOf[(Any, Any) => Any](a, b)
      case List(a, b, c) => f.asInstanceOf[(Any, Any, Any) => Any](a, b, c)
      case List(a, b, c, d) => f.asInstanceOf[(Any, Any, Any, Any) => Any](a, b, c, d)
      case _ => throw new IllegalArgumentException(s"Cannot apply $f to ${args.size} arguments")
    })
  }

  /**
   * Calls a native function. A list argument of a generic list parameter is passed as a List even
   * when it is a primitive array (the generic list functions take Lists); a generic list result is
   * then given back as the representation of its elements.
   */
  private def callNative(fd: NativeFunctionDef, values: List[Any])(using ctx: RuntimeEvalContext): Any = {
    def generic(t: LGType) = t match {
      case SeqType(_: TypeParam) | NESeqType(_: TypeParam) => true
      case _ => false
    }
    val args = fd.signature.paramTypes.zipAll(values, AnyType, ()).map {
      case (t, a: Array[?]) if generic(t) => a.toList
      case (_, a) => a
    }.take(values.size)
    val sv = ctx.root.systemVars
    val res = (fd, args) match {
      case (f: LGFunctionDef0, Nil) => f.fun0()
      case (f: LGFunctionDef1, List(a)) => f.fun1(a)
      case (f: LGFunctionDef2, List(a, b)) => f.fun2(a, b)
      case (f: LGFunctionDef3, List(a, b, c)) => f.fun3(a, b, c)
      case (f: LGFunctionDef4, List(a, b, c, d)) => f.fun4(a, b, c, d)
      case (f: LGFunctionDef5, List(a, b, c, d, e)) => f.fun5(a, b, c, d, e)
      case (f: LGFunctionDef6, List(a, b, c, d, e, g)) => f.fun6(a, b, c, d, e, g)
      case (f: LGFunctionDef7, List(a, b, c, d, e, g, h)) => f.fun7(a, b, c, d, e, g, h)
      case (f: LGFunctionDef1WithSysVars, List(a)) => f.fun2(sv, a)
      case (f: LGFunctionDef2WithSysVars, List(a, b)) => f.fun3(sv, a, b)
      case (f: LGFunctionDef3WithSysVars, List(a, b, c)) => f.fun4(sv, a, b, c)
      case (f: LGFunctionDef4WithSysVars, List(a, b, c, d)) => f.fun5(sv, a, b, c, d)
      case (f: LGFunctionDef5WithSysVars, List(a, b, c, d, e)) => f.fun6(sv, a, b, c, d, e)
      case (f: LGFunctionDef6WithSysVars, List(a, b, c, d, e, g)) => f.fun7(sv, a, b, c, d, e, g)
      case _ => throw new IllegalArgumentException(s"${fd.fullName} called with ${values.size} arguments")
    }
    res match {
      case l: List[?] if generic(fd.signature.returnType) && values.exists(_.isInstanceOf[Array[?]]) => guessSeq(l)
      case _ => res
    }
  }

  /** Child interpreters of the decision models called from this one, by model folder. */
  private val models = mutable.HashMap[os.Path, LuegoInterpreter]()

  /**
   * Calls a decision model: its node files are read from `runtimePath/<package path>/<name>/` as
   * LuegoRunner does; the arguments bind its inputs and their aliases.
   */
  private def callModel(fd: DMAsFunction, nodeName: String, values: List[Any])(using ctx: RuntimeEvalContext): Result[Any] =
    if (runtimePath == null || dataModel == null)
      EvalCustomException(s"Decision model ${fd.fullName} cannot be loaded: no runtime path")
    else {
      val folder = runtimePath / os.RelPath(fd.pack.name.replace(".", "/")) / fd.name
      val child = models.getOrElseUpdate(folder, {
        val rw = IRReadWrite(dataModel, runtimePath)
        val nodes = os.walk(folder).filter(p => p.last.endsWith(".lbc") && !p.last.startsWith("_decisionmodel"))
          .map(p => p.last.stripSuffix(".lbc") -> LazyExpRetriever(p.toIO, rw)).toMap
        new LuegoInterpreter(LazyContext(nodes, fd.inputParams.map(_._1), List(nodeName)), dataModel, runtimePath)
      })
      val aliases = fd.inputParams.zip(values).flatMap((p, v) => p._2.map(_ -> v))
      val params = fd.inputParams.map(_._1).zip(values).toMap
      child.evaluate(child.context.defaultOutputExp.get)(params, aliases)(using ctx.root)
    }
}

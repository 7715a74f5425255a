/*
 * Runs the statement and pattern-matching parts of the interpreter. A block runs its statements in
 * order in its own LocalRuntimeContext, and the first statement that returns Some(issue) ends the
 * block with that issue. Loop and for bodies run in a new child scope on each pass. A Let or Var
 * bound to a failed result keeps the issue as its value, so the failure appears only where the
 * name is read. Match arms are built lazily, and firstArm evaluates their guards in order until
 * one decides.
 */
package luego.runtime.interpret

import luego.runtime.execlogic.*
import luego.runtime.interpret.EvalValues.*
import luego.runtime.results.*
import luego.runtime.values.{HasType, ObjectVal}

/**
 * Blocks, statements and pattern matching of [[LuegoInterpreter]]. Running a statement gives
 * None to go on, or the issue that stops the block.
 */
trait StatementEval { this: LuegoInterpreter =>

  /**
   * The new scope keeps Let and Var names from leaking to the caller; if a statement stops the
   * block, `e` is never evaluated and that issue becomes the result.
   */
  def block(stmts: List[Statement], e: Exp)(using ctx: RuntimeEvalContext): Result[Any] = {
    val local = LocalRuntimeContext(ctx)
    run(stmts, local).getOrElse(eval(e)(using local))
  }

  private def run(stmts: Seq[Statement], local: LocalRuntimeContext): Option[Issue] =
    // collectFirst on an iterator is lazy, so statements after the first issue are never executed.
    stmts.iterator.map(exec(_, local)).collectFirst { case Some(issue) => issue }

  /** A value to bind: the known value, or the issue itself, which surfaces where it is used. */
  private def bindable(r: Result[Any]): Any = r match {
    case Known(v) => v
    case issue => issue
  }

  private def exec(s: Statement, local: LocalRuntimeContext): Option[Issue] = {
    given RuntimeEvalContext = local
    s match {
      case Let(n, e) => local.addVal(n, bindable(eval(e))); None
      case Var(n, e) => local.addVar(n, bindable(eval(e))); None
      case Assign(n, e) => local.modify(n, bindable(eval(e))); None
      // A Log statement never stops the block, even when its expression gives an issue.
      case Log(e) => println(eval(e)); None
      case Assert(e, line) => asBool(eval(e)) match {
        case Known(true) => None
        case Known(false) => Some(EvalCustomException(s"Assertion failed at line $line"))
        case issue: Issue => Some(issue)
      }
      // Every expression is evaluated only for its issues; the values are discarded.
      case Need(exps) => sequence(exps.map(eval)) match {
        case issue: Issue => Some(issue)
        case _ => None
      }
      case ParamModifier(Nav(obj, elems), right) if elems.nonEmpty =>
        // Navigates to the owner of the last member. For example, for p.a.b it evaluates p.a, then
        // sets its member b. With a single element the init is empty and the object itself is the
        // owner.
        sequence(List(eval(Nav(obj, elems.init)), eval(right))) match {
          case Known(List(ov: ObjectVal, v)) => setMember(ov, elems.last._1, v) match {
            case Some(err) => Some(EvalRuntimeException(err))
            case None =>
              // derived members are cached per object: they must be computed again
              ov.derivedAttributeMap.clear()
              None
          }
          // The head is the owner value, which is not an object.
          case Known(other) => Some(EvalCustomException(s"Cannot modify a member of ${other.head}"))
          case issue: Issue => Some(issue)
        }
      case ParamModifier(left, _) => Some(EvalCustomException(s"Cannot modify $left"))
      case While(cond, stmts, exact, max) => loop(cond, stmts, exact, max, bodyFirst = false, local)
      case DoWhile(stmts, cond, exact, max) => loop(cond, stmts, exact, max, bodyFirst = true, local)
      case ForStmt(gen, stmts) => eval(gen) match {
        case Known(v) => elements(v).map { binding =>
          // Each element of the generator is read as a collection of (name, value) pairs, which
          // are bound in a fresh scope for that pass.
          run(stmts, LocalRuntimeContext(local, items(binding).map(_.asInstanceOf[(String, Any)])*))
        }.collectFirst { case Some(issue) => issue }
        case issue: Issue => Some(issue)
      }
      case PatternMatchDo(on, cases) => eval(on) match {
        case Known(x) =>
          val arms = cases.iterator.map {
            case CaseTypeDo(n, t, where, body) => (guard(HasType.valueHasType(x, t), Seq(n -> x), where), body)
            case CaseSomeTypeDo(n, t, where, body) => x match {
              case Some(y) => (guard(HasType.valueHasType(y, t), Seq(n -> y), where), body)
              // A value that is not Some never matches this arm, so the guard is not evaluated.
              case _ => (Known(None), body)
            }
            case LitCaseDo(lit, body) => (litGuard(x, lit), body)
          }
          firstArm(arms) match {
            case Known(Some((scope, body))) => run(body, scope)
            // If no arm matches, the statement does nothing; the expression form fails instead.
            case Known(_) => None
            case issue: Issue => Some(issue)
          }
        case issue: Issue => Some(issue)
      }
    }
  }

  /** See the class documentation of [[LuegoInterpreter]] for the meaning of the bound. */
  private def loop(cond: Exp, stmts: Seq[Statement], exact: Boolean, maxExp: Exp, bodyFirst: Boolean,
                   local: LocalRuntimeContext): Option[Issue] = {
    given RuntimeEvalContext = local
    eval(maxExp) match {
      case Known(max: Int) =>
        var i = 0
        var first = bodyFirst
        while (true) {
          // Checked before the condition, so with exact and max 0 the body never runs, even in
          // DoWhile.
          if (exact && i >= max) return None
          // For example, While with max 3 and a condition that stays true runs the body for i = 0,
          // 1 and 2; at i = 3 it returns EvalBoundedIterationException(3, 3). With exact, a
          // condition that is false at i = 1 gives (1, 3).
          if (!first) asBool(eval(cond)) match {
            case Known(false) => return if (exact) Some(EvalBoundedIterationException(i, max)) else None
            case Known(true) => if (i >= max) return Some(EvalBoundedIterationException(max, max))
            case issue: Issue => return Some(issue)
          }
          // DoWhile skips the condition only on its first pass.
          first = false
          val stop = run(stmts, LocalRuntimeContext(local))
          if (stop.nonEmpty) return stop
          i += 1
        }
        None
      case Known(other) => Some(EvalCustomException(s"Integer expected as a loop bound, got $other"))
      case issue: Issue => Some(issue)
    }
  }

  /** A case that applies when `test` holds and its `where` guard (with the bindings) is true. */
  private def guard(test: Boolean, bindings: Seq[(String, Any)], where: Option[Exp])
                   (using ctx: RuntimeEvalContext): Result[Option[LocalRuntimeContext]] =
    if (!test) Known(None)
    else {
      val scope = LocalRuntimeContext(ctx, bindings*)
      // With no where guard the case applies; the scope that holds the bindings is returned so the
      // arm body can read them.
      where.fold[Result[Boolean]](Known(true))(w => asBool(eval(w)(using scope))).map(b => if (b) Some(scope) else None)
    }

  private def litGuard(x: Any, lit: Exp)(using ctx: RuntimeEvalContext): Result[Option[LocalRuntimeContext]] =
    eval(lit) match {
      // A literal arm compares with eqv and adds no bindings.
      case Known(l) => eqv(x, l).map(b => if (b) Some(LocalRuntimeContext(ctx)) else None)
      case issue: Issue => issue
    }

  /** The first arm whose guard holds; a guard that cannot be decided stops the search. */
  private def firstArm[B](arms: Iterator[(Result[Option[LocalRuntimeContext]], B)]): Result[Option[(LocalRuntimeContext, B)]] = {
    // Because the arms come from an iterator, the guards after the deciding arm are never
    // evaluated.
    while (arms.hasNext) arms.next() match {
      case (Known(Some(scope)), body) => return Known(Some((scope, body)))
      case (Known(_), _) => ()
      case (issue: Issue, _) => return issue
    }
    Known(None)
  }

  def patternMatch(on: Exp, cases: List[CaseExp])(using ctx: RuntimeEvalContext): Result[Any] = eval(on) match {
    case Known(x) =>
      val arms = cases.iterator.map {
        case CaseType(n, t, value, where) => (guard(HasType.valueHasType(x, t), Seq(n -> x), where), value)
        case CaseSome(n, value, where) => x match {
          case Some(y) => (guard(true, Seq(n -> y), where), value)
          case _ => (Known(None), value)
        }
        case CaseSomeOfType(n, t, value, where) => x match {
          case Some(y) => (guard(HasType.valueHasType(y, t), Seq(n -> y), where), value)
          case _ => (Known(None), value)
        }
        case CaseLit(lit, value) => (litGuard(x, lit), value)
        case CaseOtherwise(value) => (guard(true, Nil, None), value)
        // An unsupported case kind only fails the match when it is reached, that is, when no
        // earlier arm has matched.
        case other => (EvalNativeException(new UnsupportedOperationException(other.getClass.getName)), SLit(""))
      }
      firstArm(arms) match {
        case Known(Some((scope, value))) => eval(value)(using scope)
        // If no arm matches, the result is an error.
        case Known(_) => EvalCustomException("no case matched")
        case issue: Issue => issue
      }
    case issue: Issue => issue
  }
}

/*
 * Evaluates the collection nodes of the expression tree: construction, access, aggregates and
 * higher-order operations such as map, filter, fold and sort. collectionNode dispatches on the
 * node. Most cases first evaluate the collection with withColl, strict or strictR, then run a
 * lambda body once per element through evalWith, binding each element to the node's parameter
 * name. Evaluation yields a Result, and any non-Known result stops at the first point that needs a
 * value. Nodes it does not handle give an EvalNativeException rather than throwing.
 */
package luego.runtime.interpret

import luego.enums.conversions.*
import luego.runtime.execlogic.*
import luego.runtime.interpret.EvalValues.*
import luego.runtime.results.*
import luego.runtime.values.{EnumVal, HasType}
import luego.types.*

import scala.util.control.ControlThrowable

/**
 * Collection nodes of [[LuegoInterpreter]]. Strict operations evaluate every element and merge
 * the missing data of all of them; Find, ForAll, TakeDropWhile and the folds stop at what they
 * need. A result keeps the representation given by the node's result type when it has one
 * (the mappings, through a [[CollectionTransformer]]), otherwise that of its input (through a
 * [[CollectionFilter]], see [[EvalValues.like]]). Find, ForAll, Count, TakeDropWhile, Filter and
 * contains read their input through its [[CollectionIterator]] ([[EvalValues.elements]]).
 */
trait CollectionEval { this: LuegoInterpreter =>

  /**
   * SortWith's comparator must return a plain Boolean, so a failing comparison leaves the sort by
   * throwing this and is turned back into its Issue by the SortWith case; as a ControlThrowable it
   * is not taken for an ordinary error.
   */
  private final case class Abort(issue: Issue) extends ControlThrowable

  /** Evaluates the collection `c`, then `f` on its value. */
  private def withColl(c: Exp)(f: Any => Result[Any])(using RuntimeEvalContext): Result[Any] = eval(c) match {
    // If the collection itself is missing or fails, its Issue is returned unchanged and f never
    // runs.
    case Known(v) => f(v)
    case issue: Issue => issue
  }

  /** The elements of `xs` having type `t`, when the node narrows to a type. */
  private def narrow(xs: Iterator[Any], tOpt: Option[LGType]): Iterator[Any] =
    // Filtering is lazy, so element types are checked only as far as the consumer reads.
    tOpt.fold(xs)(t => xs.filter(HasType.valueHasType(_, t)))

  private def preds(xs: Iterator[Any], p: String, pred: Exp)(using RuntimeEvalContext): Iterator[() => Result[Any]] =
    // Each predicate is a thunk, so lazyAnd and lazyOr evaluate only up to the element that
    // decides the answer.
    xs.map(x => () => asBool(evalWith(pred, p -> x)))

  /**
   * Maps the collection value `v` to a collection of type `t` through its [[CollectionTransformer]]:
   * `f` gives the elements to add for each input element (numbers widened to t's element type);
   * the issues of all elements merge. An option is the first element of the List built.
   */
  private def mapTo(v: Any, t: CollectionTypeC)(f: Any => Result[Seq[Any]]): Result[Any] = {
    val tr = transformer(v, t)
    // Every element is mapped before anything is appended, so a collection is built only when all
    // results are known; otherwise sequence returns the leftmost exception or the merged missing
    // groups.
    sequence((0 until tr.inputSize).map(i => f(tr.inputElement(i)))).map { parts =>
      // Widening makes, for example, Int 3 into 3.0 when the target element type is DoubleType.
      parts.foreach(part => tr.appendAll(part.asInstanceOf[Seq[Any]].map(toNum(_, t.elementType))))
      t match {
        // The transformer builds a List for an option type: an empty one gives None, otherwise
        // Some of its first element.
        case OptionType(_) | SomeType(_) => tr.result().asInstanceOf[List[Any]].headOption
        case _ => tr.result()
      }
    }
  }

  /**
   * The strict counterpart of preds: every predicate is evaluated, and issues merge through
   * sequence.
   */
  private def allPreds(xs: Seq[Any], p: String, pred: Exp)(using RuntimeEvalContext): Result[List[Any]] =
    sequence(xs.map(x => asBool(evalWith(pred, p -> x))))

  /** A left fold whose step may fail: the first issue ends it. */
  private def foldR(xs: Seq[Any], seed: Any)(step: (Any, Any) => Result[Any]): Result[Any] =
    xs.foldLeft[Result[Any]](Known(seed)) {
      // Once the accumulator is an issue, the remaining elements are passed over without calling
      // step; foldR(Seq(1,2,3), 0) with addition gives Known(6).
      case (Known(acc), x) => step(acc, x)
      case (issue, _) => issue
    }

  /** A left fold from the first element; None for an empty collection (each reduce node decides). */
  private def reduceR(xs: Seq[Any])(step: (Any, Any) => Result[Any]): Option[Result[Any]] =
    // A single element is returned as Known without calling step; an empty input gives None.
    xs.headOption.map(foldR(xs.tail, _)(step))

  private def lookupKey(m: Map[?, ?], k: Any): Option[Any] =
    // The hash lookup runs first; if it misses, a linear scan with eqv lets an Int key find a Long
    // key of equal value, or a text find an enum key. A comparison reporting missing data counts
    // as no match.
    m.asInstanceOf[Map[Any, Any]].get(k).orElse(m.find(kv => eqv(kv._1, k) == Known(true)).map(_._2))

  private def flatten(v: Any): Any = v match {
    // Some(Some(x)) gives Some(x); Some(None) and None give None.
    case o: Option[?] => o.flatMap(_.asInstanceOf[Option[Any]])
    case s: Set[?] => s.flatMap(items)
    case _ =>
      val inners = items(v)
      val flat = inners.flatMap(items)
      // An empty outer collection flattens to Nil; otherwise the first inner collection fixes the
      // kind, so List(Array(1,2), Array(3)) gives Array(1,2,3).
      inners.headOption.fold[Any](Nil) {
        case _: Option[?] => like(v, flat) // a collection of options flattens to its own kind
        case inner => like(inner, flat)
      }
  }

  def collectionNode(e: Exp)(using ctx: RuntimeEvalContext): Result[Any] = e match {
    // construction
    case Coll(NothingType, _) => Known(Nil)
    // seqOf gives a primitive array for Int, Long, Double and Boolean element types, so
    // Coll(IntType, [1, 2]) yields Array(1, 2).
    case Coll(et, elems) => strict(elems)(seqOf(et, _))
    case SetCons(elems) => strict(elems)(_.toSet)
    // The pairs are laid out as k1, v1, k2, v2 so that a single strict call evaluates them all,
    // and grouped(2) pairs them up again. For a duplicate key, toMap keeps the last value.
    case Dict(_, pairs) => strict(pairs.flatMap(p => List(p._1, p._2)))(_.grouped(2).map(kv => kv(0) -> kv(1)).toMap)
    case RangeCons(start, end, step, inc) => strict(start :: end :: step.toList) {
      // For Int bounds the step defaults to 1, and inc selects an inclusive range: bounds 1 and 5
      // with step 2 give Array(1, 3, 5). A step of 0 makes Range throw.
      case (s: Int) :: (e: Int) :: rest =>
        val st = rest.headOption.fold(1)(_.asInstanceOf[Int])
        seqOf(IntType, if (inc) s to e by st else s until e by st)
      // Any other mix of numeric bounds is widened to Long and gives an Array[Long].
      case s :: e :: rest =>
        val (ls, le) = (toNum(s, LongType).asInstanceOf[Long], toNum(e, LongType).asInstanceOf[Long])
        val st = rest.headOption.fold(1L)(toNum(_, LongType).asInstanceOf[Long])
        seqOf(LongType, if (inc) ls to le by st else ls until le by st)
      case _ => throw new IllegalArgumentException("range bounds")
    }
    case ERangeCons(et, start, end, inc) =>
      // Start and end are enum indices, and the enum element type gives a List: 0 until 3 yields
      // the enum values at indices 0, 1 and 2.
      mapTo(if (inc) start to end else start until end, SeqType(et))(i => Known(List(EnumVal(et, i.asInstanceOf[Int]))))
    case FlattenList(elems) => strict(elems)(vs => guessSeq(vs.flatMap(items)))
    // vs(0) is the head and vs(1) the tail; the result keeps the tail's kind.
    case Prepend(head, tail) => strict(List(head, tail))(vs => like(vs(1), vs(0) +: items(vs(1))))

    // access and aggregates
    case Head(c) => strict(List(c))(vs => items(vs.head).head)
    case Last(c) => strict(List(c))(vs => items(vs.head).last)
    case HeadOpt(c) => strict(List(c))(vs => items(vs.head).headOption)
    case LastOpt(c) => strict(List(c))(vs => items(vs.head).lastOption)
    case Reverse(c) => strict(List(c))(vs => like(vs.head, items(vs.head).reverse))
    // startAt shifts the indices, so with startAt 1 the elements a and b give (a, 1) and (b, 2);
    // the result is always a List.
    case ZipWithIndex(c, startAt) => strict(List(c))(vs => items(vs.head).zipWithIndex.map((x, i) => (x, startAt + i)).toList)
    case Empty(b, Find(c, p, tOpt, pred)) =>
      // Emptiness of a Find is an existence test that stops at the first match: with no match, b =
      // true gives true.
      withColl(c)(v => lazyOr(preds(narrow(elements(v), tOpt), p, pred)).map(exists => !exists == b))
    case Empty(b, c) => strict(List(c))(vs => items(vs.head).isEmpty == b)
    case ConvertColl(conv, c) => strict(List(c)) { vs =>
      conv match {
        case ConvToList => vs.head match {
          // A List or a primitive Array is already a list and is returned as it is.
          case l: (List[?] | Array[?]) => l
          case other => guessSeq(items(other))
        }
        case ConvToSet => items(vs.head).toSet
        case ConvToDict => items(vs.head).map(_.asInstanceOf[(Any, Any)]).toMap
      }
    }
    case DictPart(part, d) => strict(List(d)) { vs =>
      val m = vs.head.asInstanceOf[Map[Any, Any]]
      part match {
        case DictKeys => m.keySet
        // The values can repeat, so they become a sequence while the keys stay a Set.
        case DictValues => guessSeq(m.values.toSeq)
      }
    }
    case DictLookup(d, k) => strictR(List(d, k))(vs =>
      lookupKey(vs(0).asInstanceOf[Map[?, ?]], vs(1))
        .fold[Result[Any]](EvalCustomException(s"key ${vs(1)} not in dictionary"))(Known(_)))
    case DictContainsK(d, k) => strict(List(d, k))(vs => lookupKey(vs(0).asInstanceOf[Map[?, ?]], vs(1)).nonEmpty)
    // This stops at the first equal element; missing data from struct comparison is reported only
    // if no match is found.
    case CollContains(c, x) => strictR(List(c, x))(vs => lazyOr(elements(vs(0)).map(y => () => eqv(y, vs(1)))))
    case CollContainsOneOf(c, values) => strictR(List(c, values)) { vs =>
      val ys = items(vs(0))
      // ys is read once, and pairs of values and elements are compared lazily until one is equal.
      lazyOr(items(vs(1)).iterator.flatMap(x => ys.iterator.map(y => () => eqv(y, x))))
    }
    case Flatten(c) => strict(List(c))(vs => flatten(vs.head))

    // higher-order operations
    case FunctorMap(c, p, f, t) => withColl(c)(mapTo(_, t)(x => evalWith(f, p -> x).map(List(_))))
    case DictMap(c, p1, p2, f, t) => withColl(c)(mapTo(_, t) { case (k, x) => evalWith(f, p1 -> k, p2 -> x).map(List(_)) })
    case FlatMap(c, p, bind, t, filter) => withColl(c)(mapTo(_, t) { x =>
      // With no filter every element passes; a rejected element contributes Nil, and an accepted
      // one contributes the items of its bind result.
      filter.fold[Result[Any]](Known(true))(fe => asBool(evalWith(fe, p -> x))) match {
        case Known(true) => evalWith(bind, p -> x).map(items)
        case Known(_) => Known(Nil)
        case issue: Issue => issue
      }
    })
    case Filter(c, p, tOpt, pred) => withColl(c) { v =>
      val xs = narrow(elements(v), tOpt).toSeq
      // The type narrowing happens before any predicate runs, and like keeps the input's kind.
      allPreds(xs, p, pred).map(bs => like(v, xs.zip(bs).collect { case (x, true) => x }))
    }
    case FilterDict(c, p1, t1, p2, t2, pred) => withColl(c) { v =>
      val kvs = items(v).map(_.asInstanceOf[(Any, Any)])
        .filter((k, x) => t1.forall(HasType.valueHasType(k, _)) && t2.forall(HasType.valueHasType(x, _)))
      sequence(kvs.map((k, x) => asBool(evalWith(pred, p1 -> k, p2 -> x))))
        .map(bs => kvs.zip(bs).collect { case (kv, true) => kv }.toMap)
    }
    case Find(c, p, tOpt, pred) => withColl(c) { v =>
      val it = narrow(elements(v), tOpt)
      var found: Result[Any] = Known(None)
      // Find is known to have ended when found is no longer Known(None). A missing-data predicate
      // also ends the search: unlike lazyOr, later elements are not tried.
      while (found == Known(None) && it.hasNext) {
        val x = it.next()
        asBool(evalWith(pred, p -> x)) match {
          case Known(true) => found = Known(Some(x))
          case Known(false) => ()
          case issue: Issue => found = issue
        }
      }
      found
    }
    // The type argument is ignored here; the first false ends the check.
    case ForAll(c, p, _, pred) => withColl(c)(v => lazyAnd(preds(elements(v), p, pred)))
    case Count(c, p, _, pred) => withColl(c)(v => allPreds(elements(v).toSeq, p, pred).map(_.count(_ == true)))
    case TakeDropWhile(c, p, tOpt, pred, isTake) => withColl(c) { v =>
      val xs = elements(v).toIndexedSeq
      val it = xs.iterator
      var n = 0
      var stop: Option[Issue] = None
      var going = true
      while (going && it.hasNext) {
        val x = it.next()
        // n counts the leading elements that pass. An element of another type or a false predicate
        // ends the prefix, so [1,2,5,1] with x < 3 takes [1,2] and drops to [5,1].
        if (tOpt.forall(HasType.valueHasType(x, _))) asBool(evalWith(pred, p -> x)) match {
          case Known(true) => n += 1
          case Known(false) => going = false
          case issue: Issue => stop = Some(issue); going = false
        } else going = false
      }
      stop.getOrElse(Known(like(v, if (isTake) xs.take(n) else xs.drop(n))))
    }
    case GroupBy(c, p, key) => withColl(c) { v =>
      val xs = items(v)
      // All keys are evaluated before grouping, and each group keeps the input's kind.
      sequence(xs.map(x => evalWith(key, p -> x))).map(keys =>
        xs.zip(keys).groupBy(_._2).map((k, group) => k -> like(v, group.map(_._1))))
    }
    case Partition(c, p, pred) => withColl(c) { v =>
      val xs = items(v)
      allPreds(xs, p, pred).map { bs =>
        val (ts, fs) = xs.zip(bs).partition(_._2 == true)
        (like(v, ts.map(_._1)), like(v, fs.map(_._1)))
      }
    }
    case ReduceL(c, p1, p2, f) => withColl(c)(v =>
      reduceR(items(v))((acc, x) => evalWith(f, p1 -> acc, p2 -> x)).getOrElse(EvalCustomException("reduce of an empty collection")))
    case ReduceOptL(c, p1, p2, f) => withColl(c)(v =>
      reduceR(items(v))((acc, x) => evalWith(f, p1 -> acc, p2 -> x)).fold[Result[Any]](Known(None))(_.map(Some(_))))
    case FoldL(c, seed, p1, p2, f) => strictR(List(c, seed))(vs =>
      foldR(items(vs(0)), vs(1))((acc, x) => evalWith(f, p1 -> acc, p2 -> x)))
    case ScanL(c, seed, p1, p2, f) => strictR(List(c, seed)) { vs =>
      // The seed is the first output; for [1,2] with seed 0 and addition the steps are 0, 1 and 3,
      // and guessSeq turns them into Array(0, 1, 3).
      val steps = items(vs(0)).scanLeft[Result[Any]](Known(vs(1))) {
        case (Known(acc), x) => evalWith(f, p1 -> acc, p2 -> x)
        case (issue, _) => issue
      }
      sequence(steps).map(guessSeq)
    }
    case SortWith(c, p1, p2, lt) => withColl(c) { v =>
      try Known(like(v, items(v).sortWith((a, b) => asBool(evalWith(lt, p1 -> a, p2 -> b)) match {
        case Known(r) => r
        case issue: Issue => throw Abort(issue)
      })))
      catch { case Abort(issue) => issue }
    }
    // The function is resolved once, after the collection and the seed are known, and then applied
    // to (acc, x) at each step.
    case FoldFun(c, seed, funName) => strictR(List(c, seed))(vs => resolveRef(funName) match {
      case Known(f) => foldR(items(vs(0)), vs(1))((acc, x) => applyFun(f, List(acc, x)))
      case issue: Issue => issue
    })
    case ReduceFun(c, funName) => strictR(List(c))(vs => resolveRef(funName) match {
      case Known(f) => reduceR(items(vs.head))((acc, x) => applyFun(f, List(acc, x))).getOrElse(EvalCustomException("reduce of an empty collection"))
      case issue: Issue => issue
    })
    case ReduceOptFun(c, funName) => strictR(List(c))(vs => resolveRef(funName) match {
      case Known(f) => reduceR(items(vs.head))((acc, x) => applyFun(f, List(acc, x))).fold[Result[Any]](Known(None))(_.map(Some(_)))
      case issue: Issue => issue
    })

    // Nodes handled elsewhere end up here as a native exception result.
    case other => EvalNativeException(new UnsupportedOperationException(s"No evaluation for ${other.getClass.getName}"))
  }
}

package luego.runtime.interpret

import java.time.{LocalDate, LocalDateTime}

import luego.runtime.NumericOperations
import luego.runtime.results.*
import luego.runtime.values.{EntityVal, EnumVal, HasType, ObjectVal, StructVal}
import luego.types.*

import scala.collection.mutable
import scala.collection.mutable.ArrayBuilder
import scala.reflect.ClassTag

/**
 * Value-level helpers of [[LuegoInterpreter]]: combining results, equality and order, reading any
 * collection value as a sequence and building the collection representation of the value model
 * (a primitive Array for lists of Integer, Long, Number or Boolean, a List otherwise, Set, Map,
 * Option). Collections are read by index and built through the helpers of this package:
 * [[CollectionIterator]] to read, [[CollectionTransformer]] to map to a collection type,
 * [[CollectionFilter]] to keep the input's representation, [[ArrayConstructor]] to build a
 * primitive Array.
 */
object EvalValues {

  /**
   * The n-ary form of ResultOps.ap: all Known gives the values; otherwise the leftmost
   * EvalException wins, else every MissingGroup is merged.
   */
  def sequence(rs: Seq[Result[Any]]): Result[List[Any]] =
    rs.collectFirst { case ex: EvalException => ex }.getOrElse {
      val groups = rs.collect { case mg: MissingGroup => mg }
      if (groups.nonEmpty) MissingGroup.reduce(groups)
      else Known(rs.toList.map { case k: Known[?] => k.value; case _ => () })
    }

  /**
   * Three-valued AND over lazily evaluated conditions: the first known false wins, an exception
   * met before it is returned at once, otherwise missing groups are merged, otherwise true.
   */
  def lazyAnd(conds: Iterator[() => Result[Any]]): Result[Boolean] = {
    var groups = List.empty[MissingGroup]
    while (conds.hasNext) conds.next()() match {
      case Known(false) => return Known(false)
      case Known(true) => ()
      case mg: MissingGroup => groups = mg :: groups
      case ex: EvalException => return ex
      case Known(other) => return EvalCustomException(s"Boolean expected, got $other")
    }
    if (groups.isEmpty) Known(true) else MissingGroup.reduce(groups.reverse)
  }

  /** Three-valued OR: the first known true wins, otherwise as [[lazyAnd]]. */
  def lazyOr(conds: Iterator[() => Result[Any]]): Result[Boolean] =
    lazyAnd(conds.map(c => () => c() match {
      case Known(b: Boolean) => Known(!b)
      case other => other
    })).map(!_)

  def isNumber(v: Any): Boolean = v match {
    case _: Int | _: Long | _: Double | _: BigInt | _: BigDecimal => true
    case _ => false
  }

  private def isTuple(v: Any): Boolean = v.isInstanceOf[Product] && v.getClass.getName.startsWith("scala.Tuple")

  /**
   * Equality of two values. An enum equals the text of its value; numbers of mixed types compare
   * by value; a primitive Array equals a List with the same elements; options, tuples and
   * sequences compare element by element. Structs compare their attributes
   * (EntityVal.shallowEq, which reports absent attributes as missing data); entities compare by
   * identity (EntityVal.referentialEq): an entity is one thing of the world, not a value.
   */
  def eqv(a: Any, b: Any): Result[Boolean] = (a, b) match {
    case (x: EnumVal, y: String) => Known(x.asString == y)
    case (x: String, y: EnumVal) => Known(x == y.asString)
    case (x, y) if isNumber(x) && isNumber(y) => Known(compareNum(x, y) == 0)
    case (x: EntityVal, y: EntityVal) => Known(EntityVal.referentialEq(x, y))
    case (x: StructVal, y: StructVal) => EntityVal.shallowEq(x, y)
    case (x: Option[?], y: Option[?]) =>
      if (x.isEmpty || y.isEmpty) Known(x.isEmpty && y.isEmpty) else eqv(x.get, y.get)
    case (x, y) if isTuple(x) && isTuple(y) =>
      eqSeq(x.asInstanceOf[Product].productIterator.toSeq, y.asInstanceOf[Product].productIterator.toSeq)
    case (x: (Array[?] | Seq[?]), y: (Array[?] | Seq[?])) => eqSeq(items(x), items(y))
    case (x, y) => Known(x == y)
  }

  private def eqSeq(xs: Seq[Any], ys: Seq[Any]): Result[Boolean] =
    if (xs.size != ys.size) Known(false)
    else lazyAnd(xs.iterator.zip(ys.iterator).map((x, y) => () => eqv(x, y)))

  /** Sign of x - y for two numbers of any numeric type. */
  def compareNum(x: Any, y: Any): Int =
    if (NumericOperations.smaller(x, y)) -1 else if (NumericOperations.greater(x, y)) 1 else 0

  /**
   * Order used by the comparison nodes; an enum value compares by its index, and a text on the
   * other side is first turned into that enum's index.
   */
  def compare(x: Any, y: Any, enumType: Option[StringEnumType] = None): Int = (x, y) match {
    case (a, b) if isNumber(a) && isNumber(b) => compareNum(a, b)
    case (a: EnumVal, b: EnumVal) => a.i.compare(b.i)
    case (a: (EnumVal | String), b: (EnumVal | String)) if enumType.nonEmpty =>
      enumIndex(a, enumType.get).compare(enumIndex(b, enumType.get))
    case (a: String, b: String) => a.compareTo(b)
    case (a: LocalDate, b: LocalDate) => a.compareTo(b)
    case (a: LocalDateTime, b: LocalDateTime) => a.compareTo(b)
    case (a: Boolean, b: Boolean) => a.compare(b)
    case _ => throw new IllegalArgumentException(s"Cannot compare $x and $y")
  }

  private def enumIndex(v: EnumVal | String, et: StringEnumType): Int = v match {
    case ev: EnumVal => ev.i
    case s: String =>
      val i = et.indexOf(s)
      if (i < 0) throw new IllegalArgumentException(s"$s is not a value of ${et.name}") else i
  }

  /**
   * The elements of the collection value `c` in order, read by index through its
   * [[CollectionIterator]] for a List, a Range, a primitive Array or an Option; any other collection
   * (a Set, a Map, an array of objects) as [[items]].
   */
  def elements(c: Any): Iterator[Any] = c match {
    case _: (List[?] | Range | Array[Int] | Array[Long] | Array[Double] | Array[Boolean] | Option[?]) =>
      val it = c match {
        case o: Option[?] => OptionIterator(o)
        case _ => CollectionIterator.build(c)
      }
      Iterator.range(0, it.size).map(it.element)
    case _ => items(c).iterator
  }

  /** Any collection value as a sequence; a Map gives its (key, value) pairs. */
  def items(c: Any): IndexedSeq[Any] = c match {
    case a: Array[?] => a.toIndexedSeq
    case m: Map[?, ?] => m.toIndexedSeq
    case s: Iterable[?] => s.toIndexedSeq
    case o: Option[?] => o.toIndexedSeq
    case other => throw new IllegalArgumentException(s"Not a collection: $other")
  }

  /** A numeric value converted to the numeric type t (widening, as the type checker allows). */
  def toNum(v: Any, t: LGType): Any = (v, t) match {
    case (i: Int, LongType) => i.toLong
    case (i: Int, DoubleType) => i.toDouble
    case (l: Long, DoubleType) => l.toDouble
    case (i: Int, BigIntType) => BigInt(i)
    case (l: Long, BigIntType) => BigInt(l)
    case (i: Int, BigDecimalType) => BigDecimal(i)
    case (l: Long, BigDecimalType) => BigDecimal(l)
    case (d: Double, BigDecimalType) => BigDecimal(d)
    case (b: BigInt, BigDecimalType) => BigDecimal(b)
    case _ => v
  }

  /** A list of elements of type et: a primitive array for Integer, Long, Number and Boolean. */
  def seqOf(et: LGType, xs: Seq[Any]): Any = et match {
    case IntType => fill(ArrayBuilder.make[Int], xs.map(_.asInstanceOf[Int]))
    case LongType => fill(ArrayBuilder.make[Long], xs.map(toNum(_, LongType).asInstanceOf[Long]))
    case DoubleType => fill(ArrayBuilder.make[Double], xs.map(toNum(_, DoubleType).asInstanceOf[Double]))
    case BooleanType => fill(ArrayBuilder.make[Boolean], xs.map(_.asInstanceOf[Boolean]))
    case _ => xs.toList
  }

  private def fill[S: scala.reflect.ClassTag](b: ArrayBuilder[S], xs: Seq[S]): Any = {
    val ac = ArrayConstructor(b)
    xs.foreach(ac += _)
    ac.result()
  }

  /**
   * A list whose element type is not known: boxed Int, Long, Double or Boolean elements give a
   * primitive array, anything else (and an empty list) a List. The IR does not carry the result
   * type of every node, so this is a guess (wrong for a list of wrappers of Integer).
   */
  def guessSeq(xs: Seq[Any]): Any =
    if (xs.isEmpty) Nil
    else if (xs.forall(_.isInstanceOf[Int])) seqOf(IntType, xs)
    else if (xs.forall(_.isInstanceOf[Long])) seqOf(LongType, xs)
    else if (xs.forall(_.isInstanceOf[Double])) seqOf(DoubleType, xs)
    else if (xs.forall(_.isInstanceOf[Boolean])) seqOf(BooleanType, xs)
    else xs.toList

  /** The ClassTag of the runtime element type of `a` (Int for an Array[Int]). */
  private def tagOf[S](a: Array[S]): ClassTag[S] = ClassTag(a.getClass.getComponentType)

  /**
   * xs in the same kind of collection as `input`: built by the [[CollectionFilter]] of `input` (a
   * List, an Array with the same element type, a Set; a Range gives an Array[Int], any other
   * sequence a List); a Map or an Option directly.
   */
  def like(input: Any, xs: Seq[Any]): Any = input match {
    case _: Map[?, ?] => xs.map(_.asInstanceOf[(Any, Any)]).toMap
    case _: Option[?] => xs.headOption
    case _ =>
      val f = (input match {
        case l: List[?] => List2ListFilter(l, List.newBuilder[Any])
        case r: Range => Range2ArrayFilter(r, ArrayBuilder.make[Int])
        case a: Array[?] => Array2ArrayFilter(a, ArrayBuilder.make(using tagOf(a)))(using tagOf(a))
        case s: Set[?] => Set2SetFilter(s.toSet[Any], Set.newBuilder[Any])
        case other => List2ListFilter(items(other).toList, List.newBuilder[Any])
      }).asInstanceOf[CollectionFilter[Any]]
      xs.foreach(f += _)
      f.result()
  }

  /**
   * The [[CollectionTransformer]] reading the collection value `v` by index and building a
   * collection of type `t`: a Map to a Dict, a Set to a Set, a List, Range or Array to a primitive
   * Array for a list of Integer, Long, Number or Boolean and to a List for any other list or an
   * option (the caller takes the option from that List). Any other input (a Map to a list, an
   * Option) is read as the List of its elements.
   */
  def transformer(v: Any, t: CollectionTypeC): CollectionTransformer[Any, Any] = ((v, t) match {
    case (m: Map[?, ?], _: DictType) => Dict2DictTransformer(m, mutable.HashMap[Any, Any]())
    case (s: Set[?], _: ASet) => Set2SetTransformer(s.toSet[Any], Set.newBuilder[Any])
    case (_: (List[?] | Range | Array[?]), _: ASeq) => t.elementType match {
      case IntType => toArray[Int](v)
      case LongType => toArray[Long](v)
      case DoubleType => toArray[Double](v)
      case BooleanType => toArray[Boolean](v)
      case _ => toList(v)
    }
    case (_: (List[?] | Range | Array[?]), _) => toList(v)
    case _ => transformer(items(v).toList, t)
  }).asInstanceOf[CollectionTransformer[Any, Any]]

  private def toArray[T: ClassTag](v: Any): CollectionTransformer[?, T] = v match {
    case l: List[?] => List2ArrayTransformer(l, ArrayBuilder.make[T])
    case r: Range => Range2ArrayTransformer(r, ArrayBuilder.make[T])
    case a: Array[?] => Array2ArrayTransformer(a, ArrayBuilder.make[T])(using tagOf(a), summon[ClassTag[T]])
  }

  private def toList(v: Any): CollectionTransformer[?, Any] = v match {
    case l: List[?] => List2ListTransformer(l, List.newBuilder[Any])
    case r: Range => Range2ListTransformer(r, List.newBuilder[Any])
    case a: Array[?] => Array2ListTransformer(a, List.newBuilder[Any])(using tagOf(a))
  }

  /**
   * Convert: numeric widening; an enum to its text and a text to the enum value; a wrapper or
   * constrained type keeps the underlying value, which must then have the target type.
   */
  def convert(v: Any, to: LGType): Result[Any] = (v, to) match {
    case (_, _: NumericExt) => Known(toNum(v, to))
    case (ev: EnumVal, TextType) => Known(ev.asString)
    case (s: String, et: StringEnumType) =>
      EnumVal.build(et, s).fold[Result[Any]](EvalCustomException(s"$s is not a value of ${et.name}"))(Known(_))
    case (_, t @ (_: WrapperType | _: ConstrainedNumType | _: ConstrainedTextType)) =>
      val underlying = t match {
        case wt: WrapperType => convert(v, wt.underlying)
        case cnt: ConstrainedNumType => Known(toNum(v, cnt.underlying))
        case _ => Known(v)
      }
      underlying match {
        case Known(u) if HasType.valueHasType(u, t) => Known(u)
        case Known(u) => EvalCustomException(s"$u is not a valid ${t.name}")
        case issue => issue
      }
    case _ => Known(v)
  }

  /** The kind of a missing member: "has" / "uses" for a relationship, "attribute" otherwise. */
  def memberKind(ov: ObjectVal, name: String): String = ov match {
    case ev: EntityVal => ev.entityType.getDirectRelationship(name).fold("attribute")(_.relType.toString)
    case _ => "attribute"
  }
}

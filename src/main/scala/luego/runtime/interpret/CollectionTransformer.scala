package luego.runtime.interpret

import scala.collection.mutable
import scala.reflect.ClassTag

// as input, this receive
// - the input collection
// - an intermediate concrete builder
// it provide basic collection operation to the interpreter
// todo provide input and output builder
sealed trait CollectionTransformer[S, T] {

  /**
    * @return whether the input collection is empty
    */
  def inputEmpty: Boolean

  /**
    * @return whether the input collection is non-empty
    */
  def inputNonEmpty: Boolean = !inputEmpty

  /**
    * @return the size of the input collection
    */
  def inputSize: Int

  /**
    * @param i index
    * @return the i-th element from input collection
    */
  def inputElement(i: Int): S

  /**
    * Add an element into the target collection
    * @param e element
    */
  def +=(e: T): Unit

  /**
    * Add some elements into the target collection
    * @param e element
    */
  def appendAll(e: Seq[T]): Unit

  /**
    * Build the result
    * @return result
    */
  def result(): Any

  /**
    * @return a result indicating empty. Should be Nil for a list, an empty map for a map, etc.
    */
  def emptyResult(): Any
}

case class List2ListTransformer[S, T](
  val inputCollection: List[S],
  val builder: mutable.Builder[T, List[T]] // todo make private
) extends CollectionTransformer[S, T] {
  override def inputEmpty: Boolean = inputCollection.isEmpty

  /**
   * List size is counted by traversal, O(n) on each call.
   */
  override def inputSize: Int = inputCollection.size

  /**
   * Indexing a List walks from the head, so reading every element by index costs O(n²) in total.
   */
  override def inputElement(i: Int): S = inputCollection(i)

  override def +=(e: T): Unit = builder += e

  override def appendAll(s: Seq[T]): Unit = builder ++= s

  override def result(): Any = builder.result()

  override def emptyResult(): Any = Nil
}

case class Range2ListTransformer[T](
  range: Range,
  builder: mutable.Builder[T, List[T]]
) extends CollectionTransformer[Int, T] {
  override def inputEmpty: Boolean = range.isEmpty

  override def inputSize: Int = range.size

  /**
   * Elements are computed rather than stored, e.g. for 1 until 10 by 3, index 2 gives 7.
   */
  override def inputElement(i: Int): Int = range.apply(i)

  override def +=(e: T): Unit = builder += e

  override def appendAll(s: Seq[T]): Unit = builder ++= s

  override def result(): Any = builder.result()

  override def emptyResult(): Any = Nil
}

case class List2ArrayTransformer[S, T: ClassTag](
  val inputCollection: List[S],
  val builder: mutable.ArrayBuilder[T] // todo make private
) extends CollectionTransformer[S, T] {
  override def inputEmpty: Boolean = inputCollection.isEmpty

  override def inputSize: Int = inputCollection.size

  override def inputElement(i: Int): S = inputCollection(i)

  override def +=(e: T): Unit = builder += e

  override def appendAll(s: Seq[T]): Unit = builder ++= s

  override def result(): Any = builder.result()

  /**
   * The ClassTag on T lets this build a typed empty array, with a new instance on each call.
   */
  override def emptyResult(): Any = Array[T]()
}

case class Array2ListTransformer[S: ClassTag, T](
  val inputCollection: Array[S],
  val builder: mutable.Builder[T, List[T]] // todo make private
) extends CollectionTransformer[S, T] {
  override def inputEmpty: Boolean = inputCollection.isEmpty

  override def inputSize: Int = inputCollection.size

  override def inputElement(i: Int): S = inputCollection(i)

  override def +=(e: T): Unit = builder += e

  override def appendAll(s: Seq[T]): Unit = builder ++= s

  override def result(): Any = builder.result()

  override def emptyResult(): Any = Nil
}

case class Array2ArrayTransformer[S: ClassTag, T: ClassTag](
  val inputCollection: Array[S],
  val builder: mutable.ArrayBuilder[T] // todo make private
) extends CollectionTransformer[S, T] {
  override def inputEmpty: Boolean = inputCollection.isEmpty

  override def inputSize: Int = inputCollection.size

  override def inputElement(i: Int): S = inputCollection(i)

  override def +=(e: T): Unit = builder += e

  override def appendAll(s: Seq[T]): Unit = builder ++= s

  override def result(): Any = builder.result()

  override def emptyResult(): Any = Array[T]()
}

case class Range2ArrayTransformer[T: ClassTag](
  range: Range,
  builder: mutable.ArrayBuilder[T]
) extends CollectionTransformer[Int, T] {
  override def inputEmpty: Boolean = range.isEmpty

  override def inputSize: Int = range.size

  override def inputElement(i: Int): Int = range.apply(i)

  override def +=(e: T): Unit = builder += e

  override def appendAll(s: Seq[T]): Unit = builder ++= s

  override def result(): Any = builder.result()

  override def emptyResult(): Any = Array[T]()
}

case class Set2SetTransformer[S, T](
  val inputCollection: Set[S],
  val builder: mutable.Builder[T, Set[T]] // todo make private
) extends CollectionTransformer[S, T] {
  /**
   * The set is copied to a sequence once, so the same index always yields the same element across
   * calls; the order is the set's iteration order, not insertion order.
   */
  val setAsSeq = inputCollection.toSeq

  override def inputEmpty: Boolean = inputCollection.isEmpty

  override def inputSize: Int = inputCollection.size

  override def inputElement(i: Int): S = setAsSeq(i)

  /**
   * The set builder drops duplicates, so the result can hold fewer elements than were added.
   */
  override def +=(e: T): Unit = builder += e

  override def appendAll(e: Seq[T]): Unit = builder.addAll(e)

  override def result(): Any = builder.result()

  override def emptyResult(): Any = Set[T]()
}

case class Dict2DictTransformer[K1, V1, K2, V2](
  val inputMap: Map[K1, V1],
  val resultMap: mutable.HashMap[K2, V2] // todo make private
) extends CollectionTransformer[(K1, V1), (K2, V2)] {
  /**
   * Snapshot taken once so inputElement indices stay stable; pairs come in the map's iteration
   * order.
   */
  val mapAsSeq = inputMap.toSeq

  override def inputEmpty: Boolean = inputMap.isEmpty

  override def inputSize: Int = inputMap.size

  override def inputElement(i: Int): (K1, V1) = mapAsSeq(i)

  /**
   * A repeated key overwrites the earlier value, so the last pair added for a key wins.
   */
  override def +=(e: (K2, V2)): Unit = resultMap += e

  override def appendAll(e: Seq[(K2, V2)]): Unit = resultMap.addAll(e)

  /**
   * Copies into an immutable Map, so later writes to resultMap do not change a result already
   * returned.
   */
  override def result(): Any = resultMap.toMap

  override def emptyResult(): Any = Map[K2, V2]()
}

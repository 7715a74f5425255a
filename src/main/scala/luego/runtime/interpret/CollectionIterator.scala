/*
 * Gives Option, List, Array and Range values one indexed, size-aware view, so callers can read any
 * of them by position from 0 until size. The companion's build inspects a value at runtime and
 * picks the matching wrapper.
 */
package luego.runtime.interpret

import scala.reflect.ClassTag

sealed trait CollectionIterator[S] {

  def isEmpty: Boolean

  def nonEmpty: Boolean = !isEmpty

  def size: Int

  def element(i: Int): S

}

case class OptionIterator[S](inputCollection: Option[S]) extends CollectionIterator[S] {

  override def isEmpty: Boolean = inputCollection.isEmpty

  override def size: Int = inputCollection.size

  /**
   * The index is ignored: a Some yields its value for any i, and a None throws on get.
   */
  override def element(i: Int): S = inputCollection.get
}

case class ListIterator[S](inputCollection: List[S]) extends CollectionIterator[S] {

  override def isEmpty: Boolean = inputCollection.isEmpty

  override def size: Int = inputCollection.size

  /**
   * List indexing walks from the head, so element(i) takes time proportional to i.
   */
  override def element(i: Int): S = inputCollection(i)
}

case class ArrayIterator[S: ClassTag](inputCollection: Array[S]) extends CollectionIterator[S] {

  override def isEmpty: Boolean = inputCollection.isEmpty

  override def size: Int = inputCollection.length

  override def element(i: Int): S = inputCollection(i)
}

case class RangeIterator(range: Range) extends CollectionIterator[Int] {

  override def isEmpty: Boolean = range.isEmpty

  override def size: Int = range.size

  override def element(i: Int): Int = range(i)
}

object CollectionIterator {

  def build(elements: Any): CollectionIterator[_] = {

    // Array patterns check the runtime element class, so only primitive Int, Double, Boolean and
    // Long arrays match; any other input throws a MatchError.
    elements match {
      case listElements: List[_]       => ListIterator(listElements)
      case range: Range                => RangeIterator(range)
      case arrElements: Array[Int]     => ArrayIterator(arrElements)
      case arrElements: Array[Double]  => ArrayIterator(arrElements)
      case arrElements: Array[Boolean] => ArrayIterator(arrElements)
      case arrElements: Array[Long]    => ArrayIterator(arrElements)
    }
  }

}

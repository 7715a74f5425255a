/*
 * Pairs a source collection (a list, array, integer range or set) with a builder, so a caller can
 * read input elements by position, append the ones it keeps, and take an output of matching shape.
 * Lists and sets give back their own kind, while arrays and ranges give back arrays. result() is
 * typed Any, so the caller must cast it.
 */
package luego.runtime.interpret

import scala.collection.mutable

/**
 * Sealed, so the four case classes below are its only implementations.
 */
sealed trait CollectionFilter[S] {
  def inputEmpty: Boolean

  def inputNonEmpty: Boolean = !inputEmpty

  def inputSize: Int

  def inputElement(i: Int): S

  def +=(e: S): Unit

  def result(): Any
}

case class List2ListFilter[S](inputCollection: List[S], builder: mutable.Builder[S, List[S]]) extends CollectionFilter[S] {
  override def inputEmpty: Boolean = inputCollection.isEmpty

  override def inputSize: Int = inputCollection.size

  /**
   * List indexing walks from the head, so looping over every index costs quadratic time.
   */
  override def inputElement(i: Int): S = inputCollection(i)

  override def +=(e: S): Unit = this.builder += e

  override def result(): Any = this.builder.result()
}

case class Array2ArrayFilter[S: scala.reflect.ClassTag](inputCollection: Array[S], builder: mutable.ArrayBuilder[S]) extends CollectionFilter[S] {
  override def inputEmpty: Boolean = inputCollection.isEmpty

  override def inputSize: Int = inputCollection.size

  override def inputElement(i: Int): S = inputCollection(i)

  override def +=(e: S): Unit = this.builder += e

  override def result(): Any = this.builder.result()
}

case class Range2ArrayFilter(range: Range, builder: mutable.ArrayBuilder[Int]) extends CollectionFilter[Int] {
  override def inputEmpty: Boolean = range.isEmpty

  override def inputSize: Int = range.size

  /**
   * Steps are applied per index; for example, Range(2, 10, 3) at index 1 yields 5.
   */
  override def inputElement(i: Int): Int = range(i)

  override def +=(e: Int): Unit = this.builder += e

  override def result(): Any = this.builder.result()
}

case class Set2SetFilter[S](inputCollection: Set[S], builder: mutable.Builder[S, Set[S]]) extends CollectionFilter[S] {
  /**
   * Built once per filter, so each index maps to the same element on every call.
   */
  val inputSetAsSeq = inputCollection.toSeq // We need that to access the elements of the set via an index

  override def inputEmpty: Boolean = inputCollection.isEmpty

  override def inputSize: Int = inputCollection.size

  override def inputElement(i: Int): S = inputSetAsSeq(i)

  override def +=(e: S): Unit = this.builder += e

  override def result(): Any = this.builder.result()
}

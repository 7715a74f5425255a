/*
 * Collects elements of one type into an array, returning the finished array as Any.
 */
package luego.runtime.interpret

import scala.collection.mutable.ArrayBuilder
import scala.reflect.ClassTag

case class ArrayConstructor[S: ClassTag](builder: ArrayBuilder[S]) {

  def +=(e: S): Unit = builder += e

  def result(): Any = builder.result()

}

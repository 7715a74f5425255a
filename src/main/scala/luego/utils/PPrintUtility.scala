/*
 * Walks any value recursively and renders it as an indented tree, one line per node: iterables
 * show an empty header followed by their elements one level deeper, products show their prefix
 * followed by each named field, and other values show their toString. pprint prints the tree with
 * two-space indents, while prettyString returns it as a string with four-space indents.
 */
package luego.utils

/** Recursively prints the contents of this object to the console. */

object PPrintUtility {

  def pprint(obj: Any, depth: Int = 0, paramName: Option[String] = None): Unit = {
    val indent = "  " * depth
    val prettyName = paramName.fold("")(_ + ": ")
    val ptype = obj match {
      // Iterable is matched before Product, so a List shows its elements rather than being taken
      // apart as a product.
      case it: Iterable[_] => ""
      case prod: Product => prod.productPrefix
      case any: Any => any.toString
    }
    println(indent + prettyName + ptype)
    obj match {
      case seq: Iterable[_] => for (x <- seq) pprint(x, depth + 1)
      case prod: Product =>
        for ((subObj, paramName) <- prod.productIterator.zip(prod.productElementNames)) {
          pprint(subObj, depth + 1, Some(paramName))
        }
      case _ =>
    }
  }

  def prettyString(obj: Any): String = prettyString(obj, 0, None)

  def prettyString(obj: Any, depth: Int = 0, paramName: Option[String] = None): String = {
    val indent = "    " * depth
    val prettyName = paramName.fold("")(_ + ": ")
    val ptype = obj match {
      case it: Iterable[_] => ""
      case prod: Product => prod.productPrefix
      case any: Any => any.toString
    }
    val builder = indent + prettyName + ptype + "\n"
    // For example, prettyString(Some(1)) yields "Some\n    value: 1\n".
    builder + (obj match {
      case seq: Iterable[_] =>
        seq.map(x => prettyString(x, depth + 1)).mkString("")
      case prod: Product =>
        prod.productIterator
          .zip(prod.productElementNames)
          .map { case (subObj, paramName) => prettyString(subObj, depth + 1, Some(paramName)) }
          .mkString("")
      case _ => ""
    })
  }
}

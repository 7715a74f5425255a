package luego
package build
package semantic

import types._

/**
 * The dictionary of elements and their type.
 *
 *
 */
class TypeContext(val environment: Map[String, LGType], val parent: Option[TypeContext]) {
  /**
   * Returns a new context which environment adds the element and its type
   */
  def addElement(name: String, elt: LGType): TypeContext = {
    // Returns a new context with the same parent and leaves this one unchanged. Re-adding a name
    // replaces its type in this scope only.
    val newEnv : Map[String, LGType] = environment + (name -> elt)
    new TypeContext(newEnv, parent)
  }

  /**
   * Should look for the type of this element in the parent context if not in the current environment
   */
  def getElement(id: String): Option[LGType] = {
    // A local binding shadows any binding of the same name in a parent. Lookup walks up the
    // parents until it reaches a context with no parent.
    if (environment.contains(id))
      environment.get(id)
    else parent match {
      case None => None
      case Some(c) => c.getElement(id)
    }
  }

  /**
   * Should look for the type in the local environment but not in the parent context.
   */
  def getLocalElement(id: String): Option[LGType] = environment.get(id)

  override def toString : String = s"TypeContext: elements ${environment.mkString(",")}; parent = ${parent.toString}"

}

object TypeContext {

  /**
   * Leaving out the parent gives a root context, so lookups stop there.
   */
  def apply(environment: Map[String, LGType], parent: Option[TypeContext] = None):TypeContext =
    new TypeContext(environment, parent)

}

/*
 * Resolves identifiers through a chain of scopes: LocalRuntimeContext frames stack on each other
 * or on a ParamRuntimeContext, and each chain ends in a SystemRuntimeContext answering "$" names
 * from SystemVars. Each resolve checks its own bindings before its parent's, so inner names shadow
 * outer ones; an unknown name yields None.
 */
package luego.runtime.interpret

import scala.collection.mutable

sealed trait RuntimeEvalContext {

  def resolve(id: String): Option[Any]

  def root: SystemRuntimeContext

}

class ParamRuntimeContext(val params: Map[String, Any], val parent: SystemRuntimeContext) extends RuntimeEvalContext {
  override def resolve(id: String): Option[Any] =
    // A present key wins even over a system name such as "$language"; only absent keys reach the
    // parent.
    if (params contains id) params.get(id)
    else parent.resolve(id)

  override def root: SystemRuntimeContext = parent

  override def toString: String = s"ParamRuntimeContext: ${params.mkString(",")}"
}

class LocalRuntimeContext(
  val environment: mutable.Map[String, Any],
  val parent: RuntimeEvalContext
) extends RuntimeEvalContext {
  /**
   * Writes to this frame only, replacing any same-named binding; addVar does the same.
   */
  def addVal(name: String, elt: Any): Unit = {
    environment.put(name, elt)
  }

  def addVar(name: String, elt: Any): Unit = {
    environment.put(name, elt)
  }

  def modify(name: String, elt: Any): Unit =
    // Walks outward to the nearest LocalRuntimeContext already holding the name; reaching a Param
    // or System context first changes nothing.
    if environment contains name then environment.put(name, elt)
    else parent match {
      case par: LocalRuntimeContext => par.modify(name, elt)
      case _ => ()
    }

  override def resolve(id: String): Option[Any] =
    if (environment contains id) environment.get(id)
    else parent.resolve(id)

  /**
   * For example, Local → Local → System returns that System instance.
   */
  override def root: SystemRuntimeContext = parent match {
    case src: SystemRuntimeContext => src
    case other => other.root
  }

  override def toString: String = s"LocalRuntimeContext: ${environment.mkString(",")}, parent = $parent"
}

class SystemRuntimeContext(val systemVars: SystemVars) extends RuntimeEvalContext {
  override def resolve(id: String): Option[Any] = id match {
    case "$country" => Some(systemVars.country)
    case "$language" => Some(systemVars.language)
    case "$timeZoneDisplayName" => Some(systemVars.timeZoneDisplayName)
    case "$timeZoneId" => Some(systemVars.timeZoneId)
    // Unlisted "$" names also give None.
    case _ => None
  }

  override def root: SystemRuntimeContext = this
}

object ParamRuntimeContext {
  def apply(parent: SystemRuntimeContext, elems: (String, Any)*): ParamRuntimeContext = new ParamRuntimeContext(Map.from(elems), parent)
}

object LocalRuntimeContext {
  def apply(parent: RuntimeEvalContext, elems: (String, Any)*): LocalRuntimeContext = {
    val env = mutable.HashMap.from[String, Any](elems)
    new LocalRuntimeContext(env, parent)
  }
}

object SystemRuntimeContext {
  def apply(systemVars: SystemVars): SystemRuntimeContext = {
    new SystemRuntimeContext(systemVars)
  }
}

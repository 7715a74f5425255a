/*
 * Singleton build error for decisions that depend on each other cyclically.
 */
package luego.build

case object DecisionCyclicDependencies extends BuildError:
  override def toString: String = s"Decision service contains decisions with cyclic dependencies"

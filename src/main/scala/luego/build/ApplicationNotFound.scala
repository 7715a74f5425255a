/*
 * Build error recording an application name and location; its message reports both.
 */
package luego
package build

final case class ApplicationNotFound(location: String, appName: String) extends BuildError {
  override def toString = s"Application $appName not found at location $location"
}

/*
 * Localization error carrying a free-text description, printed after a fixed prefix.
 */
package luego
package build

final case class AnyLocalizationError(description: String) extends LocalizationError {
  override def toString = s"Localization error: $description"
}

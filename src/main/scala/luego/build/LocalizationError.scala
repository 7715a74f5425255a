/*
 * Abstract build error with a generic message text, which AnyLocalizationError overrides with its
 * description.
 */
package luego
package build

abstract class LocalizationError extends BuildError {
  override def toString = s"Localization error"
}

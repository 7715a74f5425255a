/*
 * Wraps a Locale and TimeZone to derive the four strings SystemRuntimeContext exposes.
 */
package luego.runtime.interpret

import java.util.{Locale, TimeZone}

/**
 * Configuration object that contains some read-only system-wide variables like timeZoneDisplayName or country
 */
final class SystemVars private(val locale: Locale, val timezone: TimeZone) {
  def language: String = locale.getLanguage

  def country: String = locale.getCountry

  /**
   * Rendered in the wrapped locale's language, not the JVM default's.
   */
  def timeZoneDisplayName: String = timezone.getDisplayName(locale)

  def timeZoneId: String = timezone.getID
}

object SystemVars {
  /**
   * Read once at initialisation, so later JVM default changes are not seen; the overloads without
   * a TimeZone read the default at each call.
   */
  val default: SystemVars = new SystemVars(Locale.getDefault, TimeZone.getDefault)

  def apply(lang: String): SystemVars = new SystemVars(new Locale(lang), TimeZone.getDefault)
  def apply(lang: String, country: String): SystemVars = new SystemVars(new Locale(lang, country), TimeZone.getDefault)
  def apply(lang: String, country: String, timeZone: TimeZone): SystemVars = new SystemVars(new Locale(lang, country), timeZone)
}

/*
 * Immutable records of an application's identity, versions, provider contact, last update date and
 * per-language descriptive text.
 */
package luego.runtime.application

import java.time.LocalDate

case class AppProvider(name: String, email: String)

case class AppLocalizedInfo(label: String, description: String, tags: Seq[String], lang: String, country: Option[String])

/**
 * As a case class, equality compares all eight fields, including the nested provider and localized
 * entries.
 */
case class LuegoAppInfo(
    appId: String,
    domain: String,
    groupId: String,
    appVersion: String,
    provider: AppProvider,
    lastUpdate: LocalDate,
    luegoVersion: String,
    localizedInfo: Seq[AppLocalizedInfo]
)

/*
 * Turns JSON text into an ApplicationDefinition of localized labels, a provider and imported type
 * package names. fromString parses, then decodes through these circe decoders, and reports any
 * failure as a scalaz Failure of ApplicationDefinitionFileError carrying the message.
 */
package luego
package runtime
package application

import io.circe.{ Decoder, HCursor }

final case class LocalizedAppInfo(
	label: String, description: String, tags: Seq[String], lang: String, country: Option[String] = None)

final case class ApplicationDefinition(
	localizedInfo: Seq[LocalizedAppInfo],
	provider: String,
	importedTypePackages: List[String]) {
	/**
	 * Gives one entry per localization, in list order, and keeps duplicate languages.
	 */
	def languages: Seq[String] = localizedInfo map (_.lang)
}

object ApplicationDefinition {

	import scalaz.Validation
	import io.circe.parser.parse
	import io.circe.generic.semiauto.deriveDecoder

	implicit val localizedAppInfoDecoder: Decoder[LocalizedAppInfo] = deriveDecoder

	implicit val applicationDefinitionDecoder: Decoder[ApplicationDefinition] = (cursor: HCursor) =>
		for {
			// The Either for-comprehension stops at the first missing or mistyped field, so only
			// that error is reported.
			localizations ← cursor.get[List[LocalizedAppInfo]]("localizedInfo")
			provider ← cursor.get[String]("provider")
			importedTypePackageNames ← cursor.get[List[String]]("importedTypePackages")
		} yield {
			ApplicationDefinition(localizations, provider, importedTypePackageNames)
		}

	def fromString(contents: String): Validation[RuntimeError, ApplicationDefinition] =
		try {
			parse(contents).flatMap(_.as[ApplicationDefinition]) match {
				case Right(appDef) ⇒ scalaz.Success(appDef)
				case Left(f) ⇒ scalaz.Failure(ApplicationDefinitionFileError(f.getMessage))
			}
		} catch {
			// Exceptions thrown during parsing or decoding get the same error type as Left
			// results.
			case ex: Exception ⇒ scalaz.Failure(ApplicationDefinitionFileError(ex.getMessage))
		}
}

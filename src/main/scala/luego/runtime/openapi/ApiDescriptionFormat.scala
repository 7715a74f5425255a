/*
 * Lets tapir read and write ApiDescriptionFormat as a plain string, with a matching enumeration
 * schema.
 */
package luego.runtime.openapi

sealed trait ApiDescriptionFormat

case object OpenAPI3Json extends ApiDescriptionFormat

case object OpenAPI3Yaml extends ApiDescriptionFormat

import sttp.tapir.Codec.PlainCodec
import sttp.tapir.Schema

implicit def plainCodecForApiDescriptionFormat: PlainCodec[ApiDescriptionFormat] =
  sttp.tapir.Codec.derivedEnumeration[String, ApiDescriptionFormat](
    {
      case "OpenAPI3Json" => Some(OpenAPI3Json)
      case "OpenAPI3Yaml" => Some(OpenAPI3Yaml)
      // Matching is exact and case-sensitive; each case object's toString gives its name, so
      // encoding round-trips.
      case _ => None
    },
    _.toString
  )

given Schema[ApiDescriptionFormat] =
  sttp.tapir.Schema.derivedEnumeration[ApiDescriptionFormat](encode = Some(v => v))

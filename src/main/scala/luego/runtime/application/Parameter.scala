/*
 * Decodes a Parameter from JSON with circe, reading the name and type strings and resolving the
 * type name against the in-scope imports.
 */
package luego.runtime.application

import io.circe.{Decoder, HCursor}

import luego.types._

final case class Parameter(name: String, alias:Option[String], atype: LGType)

object Parameter {

  /**
   * Needs an implicit ImportsDef, and only the first element of each import pair is used for type
   * lookup.
   */
  implicit def paramDecoder(implicit imports: ImportsDef):Decoder[Parameter] = new Decoder[Parameter] {
    override def apply(c: HCursor): Decoder.Result[Parameter] = for {
      name <- c.get[String]("name")
      tname <- c.get[String]("type")

    } yield LGType.typeFromString(tname)(using imports.imports.map(_._1)) match {
      // Decoded parameters always get alias None; the JSON alias is never read.
      case Right(t) => Parameter(name, None, t)
      // An unknown type name throws out of the decoder instead of returning a decoding failure.
      case Left(e) => throw new RuntimeException(s"Type $tname not found")
    }
  }

}

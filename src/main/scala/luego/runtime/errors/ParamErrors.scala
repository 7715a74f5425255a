/*
 * Models the errors the runtime reports for bad or missing input, missing resources and internal
 * failures, along with their JSON form. Input-parameter errors and top-level errors are two sealed
 * families, and each case's `kind` string tags its JSON object. The hand-written codecs below
 * write that tag next to the case's fields. InputsErrorInfo nests its input errors through the
 * InputParamError codec.
 */
package luego.runtime.errors

import upickle.default.*
import ujson.*

sealed trait InputParamError:
  def kind: String

case class InvalidInputError(
  `type`: String,
  errorType: String,
  path: String,
  errorMessage: String,
  targetType: Option[String],
) extends InputParamError:
  /**
   * This tag must equal the string the reader matches on, or round-tripping fails.
   */
  override def kind = "InvalidInput"

case class MissingInputError(
  `type`: String,
  parameter: String,
  paramType: String,
) extends InputParamError:
  override def kind = "MissingInput"

case class BasicErrorInfo(
  code: Int,
  message: String,
  cause: Option[String],
) derives upickle.default.ReadWriter

case class InputsErrorInfo(
  message: String,
  inputErrors: Seq[InputParamError],
  cause: Option[String],
) extends SomethingGoingWrong derives upickle.default.ReadWriter:
  /**
   * The numeric code is fixed per case: 400 here, 500 and 404 for the others.
   */
  override def code: Int = 400
  override def kind: String = "InputsErrorInfo"

case class InternalServerError(
  message: String,
) extends SomethingGoingWrong derives upickle.default.ReadWriter:
  override def code: Int = 500
  override def kind: String = "InternalServerError"

case class ResourceNotFound(
  `type`: String,
  name: String,
) extends SomethingGoingWrong derives upickle.default.ReadWriter:
  override def code: Int = 404
  override def kind: String = "ResourceNotFound"

/**
 * Each case is written as an object tagged by kind. Reading dispatches on that tag, so an unknown
 * kind raises a MatchError and an absent field fails at lookup.
 */
given ReadWriter[InputParamError] = readwriter[ujson.Value].bimap[InputParamError](
  {
    // A None targetType is written as JSON null, and the reader turns null back into None.
    case r: InvalidInputError =>
      Obj(
        "kind" -> r.kind,
        "type" -> r.`type`,
        "errorType" -> r.errorType,
        "path" -> r.path,
        "errorMessage" -> r.errorMessage,
        "targetType" -> r.targetType.fold[ujson.Value](Null)(identity),
      )
    case r: MissingInputError =>
      Obj(
        "kind" -> r.kind,
        "type" -> r.`type`,
        "parameter" -> r.parameter,
        "paramType" -> r.paramType,
      )
  },
  json =>
    json.obj("kind").str match
      case "InvalidInput" =>
        InvalidInputError(
          json.obj("type").str,
          json.obj("errorType").str,
          json.obj("path").str,
          json.obj("errorMessage").str,
          if json.obj("targetType") == Null then None
          else Some(json.obj("targetType").str)
        )
      case "MissingInput" =>
        MissingInputError(
          json.obj("type").str,
          json.obj("parameter").str,
          json.obj("paramType").str,
        )
  ,
)

given ReadWriter[SomethingGoingWrong] =
  readwriter[ujson.Value].bimap[SomethingGoingWrong](
    {
      // The nested list goes under the key errors, not inputErrors, and is encoded by the
      // InputParamError codec.
      case i: InputsErrorInfo =>
        ujson.Obj(
          "kind" -> i.kind,
          "message" -> i.message,
          "errors" -> writeJs[Seq[InputParamError]](i.inputErrors),
          "cause" -> i.cause,
        )
      case r: ResourceNotFound =>
        ujson.Obj(
          "kind" -> r.kind,
          "type" -> r.`type`,
          "name" -> r.name,
        )
      case i: InternalServerError =>
        ujson.Obj(
          "kind" -> i.kind,
          "message" -> i.message,
        )
    },
    json =>
      json.obj("kind").str match 
        case "" => ???
  )

/**
 * Code and kind are shared by every top-level error, and kind is the first field each writer
 * emits.
 */
sealed trait SomethingGoingWrong:
  def code: Int
  def kind: String

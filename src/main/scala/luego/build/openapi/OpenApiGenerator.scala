package luego.build.openapi

import io.circe.Json
import luego.runtime.application.{RTApplication, RuntimeArtefact}
import luego.runtime.openapi.{ApiDescriptionFormat, OpenAPI3Json, OpenAPI3Yaml}
import luego.types.*
import luego.types.Members.*

import scala.collection.mutable

/**
 * The OpenAPI 3 document of one compiled application version (openapi-spec.yaml).
 *
 * Decisions made here:
 *  - one POST for each exposed working model, at the decision server's evaluate path
 *    `/api/v1/apps/<appId>/releases/<appVersion>/decisions/<package>.<name>` with the `account` and
 *    `lang` query parameters and a bearer token;
 *  - the request body is the object of the model's inputs, every one required, no other key
 *    (ValueReadUJson.readInputs rejects any other key set);
 *  - the schemas follow the JSON that ValueReadUJson reads and ValueWriteImpl writes: an option is an
 *    array of at most one element, a dictionary an array of `{_1, _2}` pairs, a tuple an object with
 *    `_1`…`_n`, big numbers, dates and date-times are strings, an object carries its type name in
 *    `LGType_`, a `uses` relationship holds the location of the object it points to, and derived
 *    members are left out (they are computed, never read or written);
 *  - object types go to `components/schemas` under their full name; an entity with subtypes is one
 *    of its concrete subtypes;
 *  - the 200 answer is the ResultWrite envelope: a known `output` of the model's output type, the
 *    missing data, or an evaluation exception;
 *  - the domain is named in the description; the document carries no server URL, which depends on
 *    where the application is deployed.
 */
object OpenApiGenerator {

  def generate(domain: String, app: RTApplication, appVersion: String, format: ApiDescriptionFormat): String = {
    val schemas = mutable.LinkedHashMap[String, Json]()
    val paths = app.workingModels.filter(_.exposed).map(m =>
      s"/api/v1/apps/${app.name}/releases/$appVersion/decisions/${m.fullName}" -> Json.obj("post" -> operation(m, app.languages, schemas)))
    val doc = Json.obj(
      "openapi" -> Json.fromString("3.0.3"),
      "info" -> Json.obj(
        "title" -> Json.fromString(app.name),
        "version" -> Json.fromString(appVersion),
        "description" -> Json.fromString(s"Decisions of application ${app.name} (domain $domain), version $appVersion")),
      "security" -> Json.arr(Json.obj("bearerAuth" -> Json.arr())),
      "paths" -> Json.fromFields(paths),
      "components" -> Json.obj(
        "securitySchemes" -> Json.obj("bearerAuth" -> Json.obj("type" -> Json.fromString("http"), "scheme" -> Json.fromString("bearer"))),
        "schemas" -> Json.fromFields(schemas.toList)))
    format match {
      case OpenAPI3Yaml => io.circe.yaml.Printer(preserveOrder = true).pretty(doc)
      case OpenAPI3Json => doc.spaces2
    }
  }

  private def str(s: String): Json = Json.fromString(s)

  private def operation(m: RuntimeArtefact, languages: Seq[String], schemas: mutable.Map[String, Json]): Json = {
    def query(name: String, schema: Json, required: Boolean) =
      Json.obj("name" -> str(name), "in" -> str("query"), "required" -> Json.fromBoolean(required), "schema" -> schema)
    val body = Json.obj(
      "type" -> str("object"),
      "properties" -> Json.fromFields(m.inputParams.map((n, t) => n -> schema(t, schemas))),
      "required" -> Json.arr(m.inputParams.map(p => str(p._1))*),
      "additionalProperties" -> Json.False)
    val known = Json.obj("type" -> str("object"), "required" -> Json.arr(str("type"), str("output")),
      "properties" -> Json.obj("type" -> Json.obj("type" -> str("string"), "enum" -> Json.arr(str("Known"))), "output" -> schema(m.outputType, schemas)))
    val missingElement = Json.obj("type" -> str("object"),
      "properties" -> Json.fromFields(Seq("target", "targetType", "member", "memberType", "kind").map(_ -> Json.obj("type" -> str("string")))))
    val missing = Json.obj("type" -> str("object"), "required" -> Json.arr(str("type"), str("elements")),
      "properties" -> Json.obj("type" -> Json.obj("type" -> str("string"), "enum" -> Json.arr(str("MissingData"))),
        "elements" -> Json.obj("type" -> str("array"), "items" -> missingElement)))
    val exception = Json.obj("type" -> str("object"), "required" -> Json.arr(str("type"), str("message")),
      "properties" -> Json.obj("type" -> Json.obj("type" -> str("string"), "enum" -> Json.arr(str("Exception"))),
        "subtype" -> Json.obj("type" -> str("string")), "message" -> Json.obj("type" -> str("string")),
        "cause" -> Json.obj("type" -> str("string"), "nullable" -> Json.True)))
    Json.obj(
      "operationId" -> str(m.fullName),
      "summary" -> str(m.description.getOrElse(s"Evaluate ${m.fullName}")),
      "parameters" -> Json.arr(
        query("account", Json.obj("type" -> str("string")), required = true),
        query("lang", Json.fromFields(Seq("type" -> str("string"), "enum" -> Json.arr(languages.map(str)*)) ++
          languages.headOption.map(l => "default" -> str(l))), required = false)),
      "requestBody" -> Json.obj("required" -> Json.True,
        "content" -> Json.obj("application/json" -> Json.obj("schema" -> body))),
      "responses" -> Json.obj(
        "200" -> Json.obj("description" -> str("The known result, the missing data to ask for, or an evaluation exception"),
          "content" -> Json.obj("application/json" -> Json.obj("schema" -> Json.obj("oneOf" -> Json.arr(known, missing, exception))))),
        "400" -> Json.obj("description" -> str("The input does not fit the decision's inputs")),
        "404" -> Json.obj("description" -> str("Unknown application, version or decision"))))
  }

  private def array(items: Json, min: Int, max: Option[Int], unique: Boolean = false): Json =
    Json.fromFields(Seq("type" -> str("array"), "items" -> items) ++ Option.when(min > 0)("minItems" -> Json.fromInt(min)) ++
      max.map("maxItems" -> Json.fromInt(_)) ++ Option.when(unique)("uniqueItems" -> Json.True))

  private def tuple(types: Seq[LGType], schemas: mutable.Map[String, Json]): Json = {
    val names = types.indices.map(i => s"_${i + 1}")
    Json.obj("type" -> str("object"), "properties" -> Json.fromFields(names.zip(types.map(schema(_, schemas)))),
      "required" -> Json.arr(names.map(str)*))
  }

  /** The schema of a value of type `t`; object types are added to `schemas` and referred to. */
  def schema(t: LGType, schemas: mutable.Map[String, Json]): Json = t match {
    case TextType => Json.obj("type" -> str("string"))
    case CharType => Json.obj("type" -> str("string"), "minLength" -> Json.fromInt(1), "maxLength" -> Json.fromInt(1))
    case BooleanType => Json.obj("type" -> str("boolean"))
    case IntType => Json.obj("type" -> str("integer"), "format" -> str("int32"))
    case LongType => Json.obj("type" -> str("integer"), "format" -> str("int64"))
    case DoubleType | NumericType => Json.obj("type" -> str("number"), "format" -> str("double"))
    case BigIntType => Json.obj("type" -> str("string"), "pattern" -> str("^-?[0-9]+$"))
    case BigDecimalType => Json.obj("type" -> str("string"), "pattern" -> str("^-?[0-9]+(\\.[0-9]+)?([eE][-+]?[0-9]+)?$"))
    case LocalDateType => Json.obj("type" -> str("string"), "format" -> str("date"))
    // a local date-time (LocalDateTime.parse): the format date-time of OpenAPI needs a time offset
    case LocalDateTimeType => Json.obj("type" -> str("string"), "pattern" -> str("^[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}(:[0-9]{2}(\\.[0-9]+)?)?$"))
    case et: StringEnumType => Json.obj("type" -> str("string"), "enum" -> Json.arr(et.values.toSeq.map(str)*))
    case ct: ConstrainedTextType =>
      // String.matches needs the whole text to match, an OpenAPI pattern only a part of it.
      Json.fromFields(Seq("type" -> str("string")) ++ ct.minLengthOpt.map("minLength" -> Json.fromInt(_)) ++
        ct.maxLengthOpt.map("maxLength" -> Json.fromInt(_)) ++ ct.regexOpt.map(r => "pattern" -> str(s"^(?:$r)$$")))
    case cn: ConstrainedNumType =>
      schema(cn.underlying, schemas) deepMerge Json.fromFields(
        cn.minOpt.toSeq.flatMap(b => Seq("minimum" -> Json.fromBigDecimal(b.value), "exclusiveMinimum" -> Json.fromBoolean(b.exclusive))) ++
        cn.maxOpt.toSeq.flatMap(b => Seq("maximum" -> Json.fromBigDecimal(b.value), "exclusiveMaximum" -> Json.fromBoolean(b.exclusive))) ++
        cn.stepOpt.map("multipleOf" -> Json.fromBigDecimal(_)))
    case wt: WrapperType => schema(wt.underlying, schemas)
    case OptionType(e) => array(schema(e, schemas), 0, Some(1))
    case SomeType(e) => array(schema(e, schemas), 1, Some(1))
    case SeqType(e) => array(schema(e, schemas), 0, None)
    case NESeqType(e) => array(schema(e, schemas), 1, None)
    case SetType(e) => array(schema(e, schemas), 0, None, unique = true)
    case NESetType(e) => array(schema(e, schemas), 1, None, unique = true)
    case DictType(k, v) => array(tuple(Seq(k, v), schemas), 0, None)
    case TupleType(ts) => tuple(ts, schemas)
    case ot: ObjType =>
      if (!schemas.contains(ot.name)) {
        schemas(ot.name) = Json.Null // a recursive type refers to itself while it is being built
        schemas(ot.name) = objectSchema(ot, schemas)
      }
      Json.obj("$ref" -> str(s"#/components/schemas/${ot.name}"))
    case other => Json.obj("description" -> str(other.name))
  }

  private def objectSchema(ot: ObjType, schemas: mutable.Map[String, Json]): Json = ot match {
    case et: EntityType if et.isAbstract =>
      Json.obj("oneOf" -> Json.arr(et.concreteSubTypes.map(schema(_, schemas))*),
        "discriminator" -> Json.obj("propertyName" -> str("LGType_")))
    case _ =>
      // A subtype lists its own members before its parent's: the first of a name wins, as in getMember.
      val members = ot.getAllMembers.toList.filterNot(_.isInstanceOf[DerivedMember]).distinctBy(_.name)
      val properties = members.map {
        case rel: DirectUsesRelationshipType =>
          // the location (path) of the object used, as ValueReadUJson reads it
          rel.name -> schema(rel.targetMultiplicity match {
            case ZeroOrOne => OptionType(TextType)
            case One => TextType
            case Many(_) => SeqType(TextType)
            case OneOrMore(_) => NESeqType(TextType)
          }, schemas)
        case m => m.name -> schema(m.getType, schemas)
      }
      Json.obj("type" -> str("object"),
        "properties" -> Json.fromFields(("LGType_" -> Json.obj("type" -> str("string"), "enum" -> Json.arr(str(ot.name)))) +: properties),
        "required" -> Json.arr((str("LGType_") +: members.filter(_.required).map(m => str(m.name)))*))
  }
}

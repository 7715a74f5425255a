/*
 * STAND-IN DECISION SERVER — not the real decision server, which cannot be had here.
 *
 * A small working replacement that serves the API the CLI uses (`server status`, `applications`,
 * `application swagger`, `decisions`, `app deploy`), for trying the CLI on this machine and for the
 * CLI's tests. It listens on loopback only and keeps the deployed applications in a folder given at
 * start, as <store>/<account>/<appId>/<M.m.p>/ (the unpacked compiled version) beside the package
 * <M.m.p>.zip. Decisions are evaluated with the project's own LuegoRunner and answered with
 * ResultWrite's JSON. The bearer token is passed through and never checked; there is no sign-in.
 *
 * Start: DecisionServer <store folder> [port]   (port 9000 by default, the CLI's default URL)
 */
package luego.stubs

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.circe.yaml.parser as yamlParser
import luego.{relVerPattern, semVerPattern}
import luego.runtime.application.{LuegoRunner, RTApplication}
import luego.runtime.execlogic.IRReadWrite
import luego.runtime.openapi.{plainCodecForApiDescriptionFormat, OpenAPI3Json, OpenAPI3Yaml}
import luego.runtime.results.ResultWrite
import luego.runtime.values.{DecisionNotFoundAtRuntime, ErrorReadingDecisionInfo, ErrorReadingExpression, MultipleInputErrors}
import sttp.tapir.DecodeResult

import java.net.{InetAddress, InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import scala.collection.mutable
import scala.util.Try

object DecisionServer {

  def main(args: Array[String]): Unit = {
    if (args.isEmpty) {
      println("Usage: DecisionServer <store folder> [port]")
      sys.exit(1)
    }
    val server = start(os.Path(args(0), os.pwd), args.lift(1).fold(9000)(_.toInt))
    println(s"Stand-in decision server at http://localhost:${server.getAddress.getPort}, store ${args(0)}")
  }

  /**
   * Starts the server on the loopback address (port 0 takes a free one). The JDK server's default
   * dispatcher handles one exchange at a time, so the runners, whose data models are mutable, are
   * never used by two requests at once.
   */
  def start(store: os.Path, port: Int): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, port), 0)
    val service = new DecisionService(store)
    server.createContext("/", exchange => service.handle(exchange))
    server.start()
    server
  }
}

/** An answer: status, content type and body. */
case class Answer(status: Int, contentType: String, body: String)

class DecisionService(store: os.Path) {

  /** The runner of a stored version folder, and its default language, read when first needed. */
  private class StoredVersion(dir: os.Path) {
    val runner = new LuegoRunner(dir)

    /** The first language of the stored luego.application.yaml, the default of `lang`. */
    lazy val firstLanguage: String =
      yamlParser
        .parse(os.read(dir / "luego.application.yaml"))
        .flatMap(_.hcursor.downField("localizedInfo").downArray.get[String]("lang"))
        .fold(throw _, identity)
  }

  /** One per stored version folder, dropped when that version is deployed again. */
  private val versions = mutable.Map[os.Path, StoredVersion]()

  def handle(exchange: HttpExchange): Unit = {
    val method = exchange.getRequestMethod
    val segments = exchange.getRequestURI.getPath.split("/").toList.filter(_.nonEmpty)
    val query = Option(exchange.getRequestURI.getRawQuery).toList
      .flatMap(_.split("&"))
      .map(_.split("=", 2).map(URLDecoder.decode(_, UTF_8)))
      .collect { case Array(k, v) => k -> v }
      .toMap
    val answer =
      try route(method, segments, query, exchange.getRequestBody.readAllBytes())
      catch { case e: Exception => error(500, e.toString) }
    println(s"$method ${exchange.getRequestURI} -> ${answer.status}")
    val bytes = answer.body.getBytes(UTF_8)
    exchange.getResponseHeaders.set("Content-Type", answer.contentType)
    exchange.sendResponseHeaders(answer.status, if (bytes.isEmpty) -1 else bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  private def json(status: Int, value: ujson.Value) = Answer(status, "application/json", ujson.write(value))
  private def error(status: Int, message: String)   = json(status, ujson.Obj("error" -> message))
  private def strings(values: Seq[String])           = json(200, ujson.Arr.from(values))

  def route(method: String, segments: List[String], query: Map[String, String], body: Array[Byte]): Answer =
    (method, segments) match {
      case ("GET", List("v1", "serverStatus")) =>
        json(
          200,
          ujson.Obj(
            "status"           -> "running",
            "runtimeVersion"   -> IRReadWrite.luegoRuntimeVersion,
            "appFormatVersion" -> RTApplication.appFormatVersion
          )
        )
      case (_, "api" :: "v1" :: "apps" :: rest) =>
        query.get("account") match {
          case None          => error(400, "missing account")
          case Some(account) => routeApps(method, store / account, rest, query, body)
        }
      case _ => error(404, s"no such call: $method /${segments.mkString("/")}")
    }

  private def routeApps(method: String, accountDir: os.Path, rest: List[String], query: Map[String, String], body: Array[Byte]): Answer =
    (method, rest) match {
      case ("GET", Nil) =>
        strings(if (os.isDir(accountDir)) os.list(accountDir).filter(os.isDir).map(_.last) else Nil)

      case ("GET", List(app, "releases")) =>
        patches(accountDir, app) match {
          case Nil => error(404, s"unknown application $app")
          case ps  => strings(ps.map(release).distinct)
        }

      case ("GET", List(app, "releases", rel, "patches")) =>
        patches(accountDir, app).filter(release(_) == rel) match {
          case Nil => error(404, s"unknown application $app or release $rel")
          case ps  => strings(ps)
        }

      case ("GET", List(app, "releases", version, "swagger")) =>
        versionFolder(accountDir, app, version).map(_ / "openapi-spec.yaml").filter(os.isFile) match {
          case None => error(404, s"no OpenAPI description for application $app version $version")
          case Some(spec) =>
            query.get("format").map(plainCodecForApiDescriptionFormat.decode) match {
              case Some(DecodeResult.Value(OpenAPI3Yaml)) => Answer(200, "application/yaml", os.read(spec))
              case Some(DecodeResult.Value(OpenAPI3Json)) =>
                yamlParser.parse(os.read(spec)).fold(e => error(500, e.getMessage), j => Answer(200, "application/json", j.spaces2))
              case _ => error(400, "format must be OpenAPI3Yaml or OpenAPI3Json")
            }
        }

      case ("POST", List(app, "releases", version, "decisions", decision)) =>
        versionFolder(accountDir, app, version) match {
          case None => error(404, s"unknown application $app or version $version")
          case Some(dir) if !os.isDir(dir / os.RelPath(decision.replace('.', '/'))) => error(404, s"unknown decision $decision")
          case Some(dir) => evaluate(dir, decision, query.get("lang"), new String(body, UTF_8))
        }

      case ("PUT", List(app, "releases", rel, "patches", patch)) =>
        patch match {
          case semVerPattern(_, _, _) if release(patch) == rel => deploy(accountDir / app, patch, body)
          case _ => error(400, s"$patch is not a patch version of release $rel")
        }

      case _ => error(404, s"no such call: $method apps/${rest.mkString("/")}")
    }

  /** The stored patch versions of an application, lowest first. */
  private def patches(accountDir: os.Path, app: String): List[String] =
    if (!os.isDir(accountDir / app)) Nil
    else
      os.list(accountDir / app).filter(os.isDir).map(_.last).toList
        .collect { case v @ semVerPattern(ma, mi, p) => (v, (ma.toInt, mi.toInt, p.toInt)) }
        .sortBy(_._2)
        .map(_._1)

  private def release(patch: String): String = patch.substring(0, patch.lastIndexOf('.'))

  /** The folder of a patch version, or of the highest patch of a release version. */
  private def versionFolder(accountDir: os.Path, app: String, version: String): Option[os.Path] =
    (version match {
      case semVerPattern(_, _, _) => patches(accountDir, app).find(_ == version)
      case relVerPattern(_, _)    => patches(accountDir, app).filter(release(_) == version).lastOption
      case _                      => None
    }).map(accountDir / app / _)

  /**
   * Stores the package as <app>/<patch>.zip and unpacks its <app>/<patch>/ folder, the compiled
   * version that `app package` puts there, into <app>/<patch>/, replacing an older one.
   */
  private def deploy(appDir: os.Path, patch: String, body: Array[Byte]): Answer = {
    val unpacked = os.temp.dir()
    os.unzip.stream(body, unpacked)
    val compiled = unpacked / appDir.last / patch
    val answer =
      if (!os.isDir(compiled)) error(400, s"the package holds no folder ${appDir.last}/$patch")
      else {
        versions.remove(appDir / patch)
        os.remove.all(appDir / patch)
        os.move(compiled, appDir / patch, createFolders = true)
        os.write.over(appDir / s"$patch.zip", body)
        json(201, ujson.Obj("application" -> appDir.last, "version" -> patch))
      }
    os.remove.all(unpacked)
    answer
  }

  private def evaluate(dir: os.Path, decision: String, langOpt: Option[String], input: String): Answer =
    Try(ujson.read(input).obj).toOption match {
      case None => error(400, "the input is not a JSON object")
      case Some(fields) =>
        val version = versions.getOrElseUpdate(dir, new StoredVersion(dir))
        val runner = version.runner
        val lang = langOpt.getOrElse(version.firstLanguage)
        runner.evaluate(decision, ujson.Obj.from(fields), lang) match {
          case Right((result, outputType)) => Answer(200, "application/json", ResultWrite(runner.dataModel).toJSON(result, outputType))
          case Left(DecisionNotFoundAtRuntime(_)) => error(404, s"unknown decision $decision")
          case Left(MultipleInputErrors(errors)) => json(400, ujson.Obj("errors" -> ujson.Arr.from(errors.map(_.toString))))
          case Left(e @ (ErrorReadingDecisionInfo(_) | ErrorReadingExpression(_))) => error(500, e.toString)
          case Left(e) => error(400, e.toString)
        }
    }
}

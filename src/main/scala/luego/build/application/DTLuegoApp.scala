/*
 * Loads a Luego application from a directory that must end in src/main, rejecting it early with a
 * single-message failure at the first failed check. It then scans the luego subfolder for
 * datatype, function and natural-language files and decodes luego.application.yaml into
 * LuegoAppInfo. typePackageFQName turns a datatype file's location into a dotted package name.
 */
package luego.build.application

import luego.runtime.application.LuegoAppInfo
import scalaz.ValidationNel
import scalaz.syntax.validation._

/**
 * sourcePath holds the luego subfolder, not the src/main folder given to readDTLuegoApp.
 */
case class DTLuegoApp(
  sourcePath: os.Path,
  info: LuegoAppInfo,
  typePackagePaths: Seq[os.Path],
  functionPaths: Seq[os.Path],
  naturalLanguageFilePaths: Seq[os.Path]

)

object DTLuegoApp {
  /**
   * Drops the sourcePath prefix and the file name to get a dotted name, e.g. source /a/luego and
   * /a/luego/com/x/datatypes.luego give "com.x". Assumes the file lies under sourcePath.
   */
  def typePackageFQName(typePackagePath: os.Path, sourcePath: os.Path): String = {
    val numToDrop = sourcePath.segments.toSeq.size
    // A file lying directly in sourcePath leaves nothing after both drops, so the name is the
    // empty string.
    val relevantPart = typePackagePath.segments.toSeq.drop(numToDrop).dropRight(1)
    relevantPart.mkString(".")
  }

  def readDTLuegoApp(source: os.Path): ValidationNel[String, DTLuegoApp] = {
    if(!os.exists(source)) {
      return s"Path to source folder (${source}) does not exist".failureNel
    }
    if(!os.isDir(source)) {
      return s"Path to source (${source}) is not a directory".failureNel
    }
    // The source path has to end in ".../src/main"
    if(source.segments.toSeq.takeRight(2) != Seq("src", "main")) {
      return s"Not valid source directory".failureNel
    }

    val luegoSrcPath = source / "luego"
    if(!os.isFile(luegoSrcPath / "luego.application.yaml")) {
      return s"Application config (${luegoSrcPath / "luego.application.yaml"}) does not exist".failureNel
    }

    // os.walk is recursive, so nested folders count too; the file name must equal datatypes.luego
    // exactly.
    val typePackages = os.walk(luegoSrcPath).filter(p => p.segments.toList.last == "datatypes.luego")
    // Matches names such as a.fun.yaml or b.dm.yaml, but not a plain x.yaml.
    val functions = os.walk(luegoSrcPath).filter(p => p.segments.toList.last.matches(""".*\.(fun|dm)\.yaml"""))
    val naturalLanguageFilePaths = os.walk(luegoSrcPath).filter(p => p.segments.toList.last.matches(""".*\.json"""))

    val applicationYaml = luegoSrcPath / "luego.application.yaml"
    val appYamlContent = os.read(applicationYaml)

    import cats.syntax.either._
    import io.circe.generic.auto._

    // A parse or decode error is returned as a failure.
    val luegoAppInfo = io.circe.yaml.parser.parse(appYamlContent)
      .leftMap(err => err: io.circe.Error)
      .flatMap(_.as[LuegoAppInfo]) match {
        // This return leaves readDTLuegoApp itself, not just the match, so no app is built.
        case Left(e) => return s"Application config (${applicationYaml}) cannot be read: ${e.getMessage}".failureNel
        case Right(info) => info
      }

    val app = DTLuegoApp(
      luegoSrcPath,
      luegoAppInfo,
      typePackages,
      functions,
      naturalLanguageFilePaths
    )


    // Reached only when every earlier check passed and the config decoded.
    app.success
  }
}

/*
 * Models the command-line commands as sealed case-class hierarchies that callers pattern-match on.
 * MyCommand groups application listing, per-application Swagger requests, server status and
 * decision evaluation. ApplicationVersion separates a two-part release from a three-part patch,
 * and asString renders either as dotted text.
 */
package luego.cli

import java.nio.file.Path

/**
 * Sealed, so every direct MyCommand subtype sits in this file and matches over it get
 * exhaustiveness checks.
 */
sealed trait MyCommand

/**
 * Separate hierarchy, not a MyCommand subtype.
 */
sealed trait AppCommand
case object CleanCommand     extends AppCommand
case object CompileCommand   extends AppCommand
case object PackageCommand   extends AppCommand
case object DeployCommand    extends AppCommand

sealed trait ApplicationsCommand                                   extends MyCommand
case object ListApps                                               extends ApplicationsCommand
case class ListReleases(application: String)                       extends ApplicationsCommand
/**
 * Patches are listed under a two-part release version.
 */
case class ListPatches(application: String, release: AppReleaseVersion) extends ApplicationsCommand

sealed trait ApplicationCommand                                            extends MyCommand
case class ApplicationSwagger(application: String, appPatchVersion: AppPatchVersion) extends ApplicationCommand

case object ServerStatus extends MyCommand

/**
 * Accepts either a release or a patch version.
 */
case class DecisionEvaluate(
    application: String,
    appVer: ApplicationVersion,
    decision: String,
    inputFile: Path,
    outputFile: Option[Path],
    language: Option[String])
    extends DecisionCommand

/**
 * Unlike single evaluation, batch requires a full patch version.
 */
case class DecisionEvaluateBatch(
    application: String,
    appPatchVersion: AppPatchVersion,
    decision: String,
    inputFolder: Option[Path],
    outputFolder: Option[Path],
    language: Option[String])
    extends DecisionCommand

sealed trait ApplicationVersion {
  def asString: String
}
case class AppReleaseVersion(major: Int, minor: Int) extends ApplicationVersion {
  /**
   * For example, AppReleaseVersion(2, 5) gives "2.5".
   */
  override def asString: String = s"$major.$minor"
}
case class AppPatchVersion(major: Int, minor: Int, patch: Int) extends ApplicationVersion {
  /**
   * For example, AppPatchVersion(2, 5, 1) gives "2.5.1".
   */
  override def asString: String = s"$major.$minor.$patch"
}

sealed trait AppCommandType
case object Clean   extends AppCommandType
case object Compile extends AppCommandType

/**
 * Declared after its subclasses, which Scala allows because sealed only requires the same file.
 */
sealed trait DecisionCommand                                      extends MyCommand

/*
 * Supplies an interpreter with named expressions and a per-run table of results. Each expression
 * is either held directly or decoded from a file on first use: binary for paths ending in .lbc,
 * JSON text otherwise. LazyContext keeps results in a mutable map that setTopParams resets and
 * seeds with input values before results are stored and looked up by key. NoContext answers
 * nothing and drops writes.
 */
package luego.runtime.interpret

import java.io.File

import luego.runtime.execlogic.{Exp, IRReadWrite}
import luego.runtime.results.{Known, Result}
import luego.runtime.values.ErrorReadingExpression
import luego.utils.FileUtils

import scala.collection.mutable

sealed trait AContext {
  def expressionMap: Map[String, ExpRetriever]
  def inputParamNames: List[String]
  def outputNames: List[String]
  def defaultOutputExp: Option[Exp]
  def result(key: String): Option[Result[_]]
  def store(key: String, result: Result[_]): Unit
  def setTopParams(topParams: Map[String, Any]): Unit
}

trait ExpRetriever {
  def exp: Exp
}

class LazyExpRetriever(resourceFile: File, rw: IRReadWrite)
    extends ExpRetriever {
  /**
   * Evaluated once on the first access of exp; if decoding fails, the exception escapes and the
   * next access reads the file again.
   */
  lazy val expr = {
    println(
      s"LazyExpRetriever path = ${resourceFile.getAbsolutePath}, file exists: ${resourceFile.exists()}"
    )
    if (resourceFile.getPath.endsWith(".lbc")) {
      rw.readBinaryExp(FileUtils.binaryFromFile(resourceFile)) match {
        case Right(e) => e
        // A failure is logged and rethrown as the wrapped exception, so callers of exp receive it
        // directly.
        case Left(ErrorReadingExpression(ex)) =>
          println(s"Error when loading compiled expression from disk: ${ex}")
          throw ex
      }
    } else {
      rw.readExp(FileUtils.textFromFile(resourceFile)) match {
        case Right(e) => e
        case Left(ErrorReadingExpression(ex)) =>
          println(s"Error when loading compiled expression from disk: ${ex}")
          throw ex

      }
    }
  }
  def exp = expr
}

class NonLazyExpRetriever(val exp: Exp) extends ExpRetriever

case object NoContext extends AContext {
  val expressionMap: Map[String, ExpRetriever] = Map.empty
  val inputParamNames: List[String] = List.empty
  val outputNames: List[String] = List.empty
  val defaultOutputExp: Option[Exp] = None
  def result(key: String): Option[Result[_]] = None
  def store(key: String, result: Result[_]): Unit = {}
  def setTopParams(topParams: Map[String, Any]): Unit = {}
}

class LazyContext private (
    val expressionMap: Map[String, ExpRetriever],
    val inputParamNames: List[String],
    val outputNames: List[String]
) extends AContext {

  def defaultOutputName: Option[String] = outputNames.headOption

  def defaultOutputExp: Option[Exp] =
    // The first output name is the default; if it has no entry, the result is None, and reaching
    // its exp may load and decode a file.
    if (outputNames.nonEmpty) expressionMap.get(outputNames.head).map(_.exp)
    else None

  val resultMap = new mutable.HashMap[String, Result[_]]()
  /**
   * A copy of the table, unaffected by later store or setTopParams calls.
   */
  def resultMapClone() = resultMap.clone()
  def result(key: String): Option[Result[_]] = resultMap.get(key)
  def store(key: String, result: Result[_]): Unit = resultMap.put(key, result)

  def setTopParams(topParams: Map[String, Any]): Unit = {
    // Clearing first drops the previous run's results; e.g. Map("x" -> 1) leaves only x, mapped to
    // Known(1).
    resultMap.clear()
    topParams.foreach { p =>
      resultMap.put(p._1, Known(p._2))
    }
  }
}

object LazyContext {
  def apply(
      expressionMap: Map[String, ExpRetriever],
      inputParamNames: List[String],
      outputNames: List[String]
  ) =
    new LazyContext(expressionMap, inputParamNames, outputNames)
}

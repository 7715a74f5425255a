/*
 * Renders an evaluation result as one compact JSON object whose shape depends on the result kind.
 * Known outputs are handed to a value writer built from the data model and the given type. Missing
 * elements become an array of descriptor objects, and each exception kind carries its subtype,
 * message and optional cause.
 */
package luego
package runtime
package results

import types.{DataModel, LGType}
import values.{ValueWrite, ValueWriteImpl}

/** write results to string */
class ResultWrite(val dataModel: DataModel) {

  /** value writer */
  val valueW: ValueWriteImpl = ValueWrite(dataModel)

  /** a JSON string: quotes, backslashes and control characters in messages are escaped */
  private def str(s: String): String = ujson.write(ujson.Str(s))

  /** return the details (as JSON string) */
  def toJSON[O](result: Result[O], t: LGType): String =
    result match {
      case Known(v) =>
        s"""{"type":"Known","output":${valueW.toJSON(v, t)}}"""
      case MissingGroup(all) =>
        val missingEltsStr =
          all
            .map { me =>
              s"""{"target":"${me.targetObject}","targetType":"${me.targetObjectType}","member":"${me.member}","memberType":"${me.memberType}","kind":"${me.kind}"}"""
            }
            .mkString(",")
        // An empty group yields "elements":[].
        s"""{"type":"MissingData","elements":[$missingEltsStr]}"""
      case ece: EvalCustomException =>
        // A missing cause is written as JSON null and a present one as an escaped string, e.g.
        // None gives "cause":null.
        s"""{"type":"Exception","subtype":"EvalCustomException","message":${str(ece.message)},"cause":${ece.cause.fold("null")(str)}}"""
      case ebie: EvalBoundedIterationException =>
        s"""{"type":"Exception","subtype":"EvalBoundedIterationException","message":${str(ebie.message)},"cause":${ebie.cause.fold("null")(str)}}"""
      case ene: EvalNativeException =>
        // Each stack frame's text is escaped separately, then joined with commas into the array
        // body.
        val traces: String = ene.throwable.getStackTrace.map(t => str(t.toString)).mkString(",")
        s"""{"type":"Exception","subtype":"EvalNativeException","message":${str(ene.message)},"cause":${ene.cause
          .fold("null")(str)},"stackTrace": [$traces]}"""
      case ere: EvalRuntimeException =>
        s"""{"type":"Exception","subtype":"EvalRuntimeException","message":${str(ere.message)},"cause":${ere.cause.fold("null")(str)}}"""
    }

}

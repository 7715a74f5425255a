/*
 * Runs a decision on the console, one round at a time: it evaluates the decision with the current
 * JSON parameters and, while the result is a missing group, fills the missing elements and
 * evaluates again. Elements constrained to a unique value are injected automatically. Other
 * elements become a typed question (dataEntry); the parsed answer is written into the parameter
 * tree by injectData, at the path given by the element's target object. The loop ends on a known
 * result, an evaluation error, or an evaluation exception, which ends the process.
 */
package build_and_run

import luego.runtime.application.{EnrichedMissingElement, LuegoRunner}
import luego.runtime.results._
import luego.runtime.values._
import luego.types._
import ujson.Value.Selector.{IntSelector, StringSelector}
import ujson.Value._
import ujson.{Arr, Bool, Num, Obj, Str}
import java.time.{LocalDate, LocalDateTime}
import scala.io.StdIn.readLine
import scala.util.Try

/**
 * Colours are the ANSI escape strings from scala.Console, such as Console.CYAN, prefixed to the
 * printed text.
 */
type Color = String
/**
 * Appends Console.RESET after the text so the chosen colour does not carry over into later output.
 */
def cprintln(c: Color, s: String): Unit = println(c + s + Console.RESET)

/**
 * The same decisionName is evaluated in every round of play; language is passed to the runner and
 * also picks which words count as yes ("yes"/"y", or "oui"/"o" for "fr").
 */
class ExploratoryTestManager(appRunner: LuegoRunner,
                             decisionName: String,
                             language: String) {

  /**
   * rw turns results (a known value or a missing group) into JSON text for display; valueW turns
   * struct and entity values into JSON for injectData.
   */
  val rw = new ResultWrite(appRunner.dataModel)
  val valueW = ValueWrite(appRunner.dataModel)

  /**
   * Asks the user for a value that matches the type of the missing element
   */
  private def dataEntry(eme: EnrichedMissingElement, language: String, answer: Option[String] = None): Either[String, Any] = {
    // The question only tells the user what shape of answer is expected; the second match below
    // must parse that same shape, so both matches have to change together.
    val question = eme.me.memberType match {
      // BasicElements is tried first, so an option or list of plain values is asked as typed
      // values, not as a yes/no or a count.
      case BasicElements(c) => s"${eme.question} (${if (c.max == 1) "a value, or nothing" else "values separated by commas"})"
      case sst: StringEnumType => eme.question ++ s" possible values = ${sst.values.mkString(", ")}"
      case et:EntityType if et.isAbstract =>
        eme.question ++ s" possible values = ${et.concreteSubTypes.map(_.name).mkString(", ")}"
      case OptionType(content) =>
        content match {
          case ot:ObjType if ot.isConcrete => s"include ${eme.text}? yes/no"
          case et:EntityType if et.isAbstract => s"include ${eme.text}? possible values = no, ${et.concreteSubTypes.map(_.name).mkString(", ")}"
          case _ => eme.question
        }
      // Lists of abstract entities need one subtype name per element; lists of concrete objects
      // only need a count, and their members are asked in later rounds.
      case AbstractElements(et) => s"types of ${eme.text}, one for each, separated by commas? possible values = ${et.concreteSubTypes.map(_.name).mkString(", ")}"
      case SeqType(_) => s"number of ${eme.text}?"
      case NESeqType(_) => s"number of ${eme.text}?"
      case _ => eme.question
    }
    val actualQuestion = s"${eme.me.targetObject}: ${question}"
    // A preset answer comes from the recursive call for list elements, which must not print the
    // question again for each element.
    if (answer.isEmpty) cprintln(Console.CYAN, actualQuestion)
    if (answer.isEmpty) eme.info.foreach(tooltip => cprintln(Console.WHITE, s"Info: $tooltip"))
    // At the end of the input there is nobody left to answer: stop instead of asking again forever.
    val input = answer.getOrElse(Option(readLine()).getOrElse(throw new java.io.EOFException("no answer: end of input")))
    try {
      eme.me.memberType match {
        case TextType => Right(input)
        // need to validate the input vs the string enum
        case sst: StringEnumType => EnumVal.build(sst, input).fold(
          Left(s"Not in ${sst.values.mkString(", ")}")
        )(ev => Right(ev))
        // need to validate the input vs the constraint
        case ctt: ConstrainedTextType =>
          if (!ctt.accepts(input)) Left(s"Not a valid ${ctt.name}") else Right(input)
        case cnt: ConstrainedNumType =>
          cnt.underlying match {
            case DoubleType =>
              val candidate = input.toDouble
              if (cnt.accepts(candidate)) Right(candidate) else Left(s"$candidate is not a valid ${cnt.name}")
            case IntType =>
              val candidate = input.toInt
              if (cnt.accepts(candidate)) Right(candidate) else Left(s"$candidate is not a valid ${cnt.name}")
            case LongType =>
              val candidate = input.toLong
              if (cnt.accepts(candidate)) Right(candidate) else Left(s"$candidate is not a valid ${cnt.name}")
            case BigDecimalType =>
              val candidate = BigDecimal(input)
              if (cnt.accepts(candidate)) Right(candidate) else Left(s"$candidate is not a valid ${cnt.name}")
            case BigIntType =>
              val candidate = BigInt(input)
              if (cnt.accepts(candidate)) Right(candidate) else Left(s"$candidate is not a valid ${cnt.name}")
          }
        case DoubleType => Right(input.toDouble)
        case IntType => Right(input.toInt)
        case LongType => Right(input.toLong)
        case BigDecimalType => Right(BigDecimal(input))
        case BigIntType => Right(BigInt(input))
        // Any other text, including "no", "Yes" or an empty line, gives false rather than an
        // error, since the comparison is exact.
        case BooleanType => if (language == "fr") Right(List("oui", "o").contains(input)) else Right(List("yes", "y").contains(input))
        case LocalDateType => Try(LocalDate.parse(input)).toOption.toRight(left = s"Invalid date")
        case LocalDateTimeType => Try(LocalDateTime.parse(input)).toOption.toRight(left = s"Invalid datetime")
        case BasicElements(c) =>
          // values have no members to ask in a later round, unlike placeholder objects: they are given now
          val values = input.split(",").map(_.trim).filter(_.nonEmpty).toList
            .map(a => dataEntry(eme.copy(me = eme.me.copy(memberType = c.elementType)), language, Some(a)))
          // Example with c.max = 1 and input "3, 4": both parse, but the size 2 exceeds the
          // maximum, so the answer is rejected; the first element error, if any, is returned
          // before the size checks.
          values.collectFirst { case Left(error) => Left(error) }.getOrElse(
            if (values.size > c.max) Left("At most one value") else if (values.size < c.min) Left("At least one value") else Right(values.map(_.toOption.get)))
        case AbstractElements(et) =>
          // a placeholder of an abstract type would never be asked its subtype: each element gets one now
          val names = input.split(",").map(_.trim).filter(_.nonEmpty).toList
          // Example: for concrete subtypes A and B, input "A, C" gives Left("C is not a concrete
          // subtype of ..."); the cast to ASeq holds because AbstractElements only matches ASeq.
          names.find(!et.concreteSubTypes.map(_.name).contains(_)).map(n => Left(s"$n is not a concrete subtype of ${et.name}"))
            .getOrElse(if (names.size < eme.me.memberType.asInstanceOf[ASeq].min) Left("Size should be at least 1") else Right(names))
        // No lower bound is checked here; a count of zero or less yields an empty list in
        // injectData, since 1 to n is then empty.
        case SeqType(_) => Right(input.toInt)
        case NESeqType(_) =>
          val candidate = input.toInt
          if (candidate > 0) Right(input.toInt) else Left("Size should be at least 1")
        // Only options of objects get here, because options of plain values are matched by
        // BasicElements above; the yes/no result is turned into an empty or one-placeholder array
        // by injectData.
        case OptionType(content) =>
          content match {
            case et: EntityType if et.isAbstract =>
              val possibleValues = "no" :: et.concreteSubTypes.map(_.name)
              if (!possibleValues.contains(input))
                Left(s"$input is not 'no' nor a concrete subtype of ${et.name}")
              else Right(input)
            case _ =>
              if (language == "fr") Right(List("oui", "o").contains(input)) else Right(List("yes", "y").contains(input))
          }
        // Structs and concrete entities are accepted as typed; injectData replaces the text with a
        // placeholder naming the type.
        case st:StructType => Right(input)
        case et:EntityType =>
          if (et.isAbstract) {
            if (!et.concreteSubTypes.map(_.name).contains(input)) Left(s"$input is not a concrete subtype of ${et.name}") else Right(input)
          } else Right(input)
      }
    } catch {
      case t: Throwable => Left("Invalid entry")
    }
  }

  /** A list whose elements are of an abstract entity type. */
  private object AbstractElements {
    def unapply(t: LGType): Option[EntityType] = t match {
      // Gives None for a list of concrete entities or of non-entity elements, so those fall
      // through to the SeqType and NESeqType cases.
      case s: ASeq => Some(s.elementType).collect { case et: EntityType if et.isAbstract => et }
      case _ => None
    }
  }

  /** An option or a list whose elements are not objects. */
  private object BasicElements {
    /**
     * Element types that are objects are left out, so lists of objects are handled as counts of
     * placeholders instead.
     */
    def unapply(t: LGType): Option[CollectionTypeC] = Some(t).collect { case c: CollectionTypeC if !c.elementType.isInstanceOf[ObjType] => c }
  }

  // the structure of the json tree should be complete up to the injected value
  def injectData(params: Obj, v: Any, memberId: String, memberType: LGType, path: Seq[String]): Obj = {
    // path is the target object split on dots; each step is a member name, or name[i] for the i-th
    // element of a list member, and the last step names the object that holds memberId.
    val pathElement = path.head
    // The JSON tree must already contain every step of the path; a missing member or index makes
    // the ujson selectors throw.
    if (path.length == 1) {
      // last element of path
      def jsonOf(v: Any, memberType: LGType): ujson.Value = memberType match {
        // Each element is converted with the element type, so a list of 2 and 5 of IntType becomes
        // [2, 5].
        case BasicElements(c) => Arr.from(v.asInstanceOf[List[Any]].map(jsonOf(_, c.elementType)))
        case TextType => Str(v.toString)
        case ctt:ConstrainedTextType => Str(v.toString)
        case esv: StringEnumType => Str(v.toString)
        // dataEntry returns a Boolean, whose toString is "true" or "false"; only "true" or "t"
        // give a JSON true.
        case BooleanType => Bool(List("true", "t").contains(v.toString))
        case DoubleType => Num(v.toString.toDouble)
        case IntType => Num(v.toString.toInt)
        case LongType => Num(v.toString.toLong.toDouble)
        // Big numbers, dates and date-times are read back from JSON strings (ValueReadUJson).
        case BigIntType | BigDecimalType | LocalDateType | LocalDateTimeType => Str(v.toString)
        case ConstrainedNumType(_, _, DoubleType, _, _, _) => Num(v.toString.toDouble)
        case ConstrainedNumType(_, _, IntType, _, _, _) => Num(v.toString.toInt)
        case ConstrainedNumType(_, _, LongType, _, _, _) => Num(v.toString.toLong.toDouble)
        case ConstrainedNumType(_, _, BigIntType | BigDecimalType, _, _, _) => Str(v.toString)
        // A struct value, as given by a unique-value constraint, is serialized in full; any other
        // value, such as typed text, only gets a placeholder naming the struct type.
        case st:StructType => v match {
          case structVal: StructVal =>
            println(s"v is a ${v.getClass.getName}")
            val jsonString = valueW.toJSON(v, st)
            val json = ujson.read(jsonString)
            JsonableDict(json.obj)
          case _ => Obj("LGType_" -> st.name)
        }
        case et:EntityType => v match {
          case entityVal: EntityVal =>
            println(s"v is a ${v.getClass.getName}")
            val jsonString = valueW.toJSON(v, et)
            val json = ujson.read(jsonString)
            JsonableDict(json.obj)
          case _ => Obj("LGType_" -> (if (et.isAbstract) v.toString else et.name)) // the answer names a subtype only for an abstract entity
        }
        case OptionType(et:EntityType) if et.isAbstract =>
          // "no" gives an empty array, the JSON form of an absent option; any subtype name gives a
          // one-element array holding a placeholder of that subtype.
          if (v.toString == "no") Arr() else Arr(Obj("LGType_" -> v.toString))
        case OptionType(t) =>
          // The value is the Boolean from dataEntry, so only true adds a placeholder of the
          // content type.
          val include = List("true", "t").contains(v.toString)
          if (!include) Arr()
          // t could be object, entity...
          else Arr(Obj("LGType_" -> t.name))
        case AbstractElements(_) => Arr.from(v.asInstanceOf[List[String]].map(n => Obj("LGType_" -> n)))
        case SeqType(t) =>
          // Example: a count of 3 gives three placeholder objects, whose members are reported as
          // missing on the next evaluation.
          Arr.from((1 to (v.toString.toInt)).map(i => Obj("LGType_" -> t.name)))
        case NESeqType(t) =>
          Arr.from((1 to (v.toString.toInt)).map(i => Obj("LGType_" -> t.name)))
      }
      val newVal = jsonOf(v, memberType)
      // Example: path ["order", "lines[1]"] reaches here with "lines[1]", and the value lands at
      // lines, element 1, member memberId of the object passed in.
      if (!pathElement.contains("["))
        params(StringSelector(pathElement))(StringSelector(memberId)) = newVal
      else { // member is the member of a struct in a collection
        val memberName = pathElement.substring(0, pathElement.indexOf("["))
        val index = pathElement.substring(pathElement.indexOf("[") + 1, pathElement.indexOf("]")).toInt
        params(StringSelector(memberName))(IntSelector(index))(StringSelector(memberId)) = newVal
      }
      params
    } else { // need to go deeper
      // The child object (or list element) is rebuilt as a new Obj, filled one level deeper, and
      // written back at the same place.
      val sub = if (!pathElement.contains("[")) params(StringSelector(pathElement))
        else params(StringSelector(pathElement.takeWhile(_ != '[')))(IntSelector(pathElement.dropWhile(_ != '[').tail.takeWhile(_ != ']').toInt))
      val newVal = injectData(Obj.from(sub.obj), v, memberId, memberType, path.tail)
      if (!pathElement.contains("["))
        params(StringSelector(pathElement)) = newVal
      else { // element is in a collection and member is the member of a struct in it
        val memberName = pathElement.substring(0, pathElement.indexOf("["))
        val index = pathElement.substring(pathElement.indexOf("[") + 1, pathElement.indexOf("]")).toInt
        params(StringSelector(memberName))(IntSelector(index)) = newVal
      }
      params
    }
  }

  def renderJSON(s: String, indent: Int): String = {
    // The string is parsed first, so rendering applies the given indentation to JSON produced on
    // one line.
    val json = ujson.read(ujson.Readable.fromString(s)) // not the String-to-Str conversion imported from ujson.Value
    json.render(indent)
  }

  def play(parameters: Obj): Unit = {
    // Left holds an evaluation error; Right holds the result together with its type, which rw
    // needs for serialization.
    val either = appRunner.evaluate(decisionName, parameters, language)
    if (either.isLeft) {
      val e = either.left.toOption.get
      cprintln(Console.RED, e.toString); return
    }
    val (res, t) = either.toOption.get
    res match {
      case k: Known[_] =>
        val valueJSON = rw.toJSON(k, t)
        cprintln(Console.GREEN, s"FINAL RESULT")
        cprintln(Console.GREEN, renderJSON(valueJSON, indent = 3))
        return
      case mg: MissingGroup =>
        val mgJSON = rw.toJSON(mg, t)
        cprintln(Console.YELLOW, renderJSON(mgJSON, indent = 3))
        // filter the missing elements that can be automated
        val modifiers = mg.all.filter(me => me.constraintOpt.exists(_.isInstanceOf[UniqueValue]))
        if (modifiers.nonEmpty) { // only do the automatic modifications
          var paramsMut = parameters
          // When at least one element can be filled automatically, no question is asked in this
          // round; the remaining elements are asked after the next evaluation, if they are still
          // missing.
          for (me <- mg.all) {
            me.constraintOpt match {
              case Some(uv: UniqueValue) =>
                paramsMut = injectData(paramsMut, uv.v, me.member, me.memberType, me.targetObject.split("\\.").toSeq)
                println("After data mutation: ")
                cprintln(Console.CYAN, paramsMut.render(indent = 3)) // for information: observe automatic change
              // elements without a unique value cannot be filled automatically: asked in a later round
              case _ =>
            }
          }
          // All automatic values are injected, then the decision is evaluated once again.
          play(paramsMut) // recursive call
        }
        else {
          var paramsMut = parameters
          for (me <- mg.all) {
            cprintln(Console.RED, me.toString)
            val eme = appRunner.enrichedMissingElement(appRunner.runtimePath, me, language)
            // The same element is asked again until its answer parses; an end of input ends the
            // loop by exception.
            var continue = true
            while (continue) {
              val p = dataEntry(eme, language)
              if (p.isLeft) cprintln(Console.RED, p.left.toOption.get)
              else {
                continue = false
                val v = p.toOption.get
                paramsMut = injectData(paramsMut, v, me.member, me.memberType, me.targetObject.split("\\.").toSeq)
                println("After data entry: ")
                cprintln(Console.CYAN, paramsMut.render(indent = 3))
              }
            }
          }
          // Each round evaluates the whole decision again with all answers so far, so one answer
          // can resolve or add other missing elements.
          play(paramsMut)
        }
      case eee: EvalException =>
        cprintln(Console.RED, "EXCEPTION DURING PROGRAM EVALUATION")
        cprintln(Console.RED, eee.message + " -- " + eee.cause.getOrElse(""))
        // Unlike an evaluation error, which only prints and returns, an exception during
        // evaluation ends the process with status -1.
        System.exit(-1)
    }
  }

}

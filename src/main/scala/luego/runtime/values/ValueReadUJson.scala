/*
 * Turns parsed JSON (ujson values) into runtime values for the language's types, walking the JSON
 * and the target type together and collecting every input error with the path of legs where it
 * arose. readJsonValue does the work. It recurses through options, sequences, sets, dictionaries,
 * tuples and objects, and uses the shared interpreter to check wrapper predicates and object
 * postconditions. readInputs and readInputsFromString read a whole parameter dictionary. They pass
 * one ObjectReadingContext implicitly down the recursion, so each object read is stored in it and
 * each uses relationship is recorded. The relationships are linked only after every input has read
 * without error. readValue reads a single value with no context.
 */
package luego.runtime.values

import luego.runtime.interpret.*
import luego.runtime.results.{EvalException, Known, MissingGroup}
import luego.types.*
import luego.types.Members.*

import java.time.{LocalDate, LocalDateTime}

/**
 * The data model supplies the type packages used to resolve LGType_ names, and it is also handed
 * to the interpreter.
 */
class ValueReadUJson(val dataModel: DataModel) extends ValueRead:

  /**
   * One interpreter serves every predicate and postcondition check; each evaluation gets its own
   * ParamRuntimeContext as a given, binding just the value under test.
   */
  val interpreter = LuegoInterpreter(NoContext, dataModel, null)

  /**
   * ujson.read throws on JSON text that does not parse rather than returning Left. With no reading
   * context, objects are not stored and uses relationship info is dropped, because the
   * orContext.foreach calls do nothing on None.
   */
  def readValue(jsonStr: String, t: LGType): Either[Seq[InputError], Any] =
    given Option[ObjectReadingContext] = None
    val jsonValue = ujson.read(jsonStr)
    readJsonValue(jsonValue, t, Nil)

  /**
   * Returns Right with the converted value or Left with all errors found below this point. path
   * grows by one IndexLeg or MemberLeg per level, and each call also prints an indented trace line
   * with two dashes per leg.
   */
  def readJsonValue(jsonValue: ujson.Value, t: LGType, path: Seq[Leg])(using orContext: Option[ObjectReadingContext]): Either[Seq[InputError], Any] = {
    // TODO: rewrite with safe conversions on the ujson values (ujson.Num, ujson.Str, ...)
    // TODO: use DateTimeFormatter instead of LocalDateTime.parse, LocalDate.parse
    println("--"*path.length + s"- ${pathString(path)} readJsonValue ${t.name} = ${jsonValue}")
    // Cases are tried in order, so a type that matches several patterns is handled by the first
    // one.
    t match
      case IntType =>
        try
          // ujson keeps numbers as Double, and toInt truncates toward zero, so 3.9 reads as 3; a
          // non-number makes .num throw InvalidData.
          Right(jsonValue.num.toInt)
        catch
          case e: ujson.Value.InvalidData =>
            Left(Seq(InvalidJSONInput(path, IntType.name, JSONType.Number, JSONType(jsonValue))))
      case TextType =>
        try
          // Only a JSON string is accepted; a number such as 42 is not coerced to text.
          Right(jsonValue.str)
        catch
          case e: ujson.Value.InvalidData =>
            Left(Seq(InvalidJSONInput(path, TextType.name, JSONType.String, JSONType(jsonValue))))
      case CharType =>
        try
          // Read exactly like TextType: the string comes back as a String of whatever length.
          Right(jsonValue.str)
        catch
          case e: ujson.Value.InvalidData =>
            Left(Seq(InvalidJSONInput(path, CharType.name, JSONType.String, JSONType(jsonValue))))
      case BooleanType =>
        try
          Right(jsonValue.bool)
        catch
          case e: ujson.Value.InvalidData =>
            Left(Seq(InvalidJSONInput(path, BooleanType.name, JSONType.Boolean, JSONType(jsonValue))))
      case LongType =>
        try
          // The number passes through a Double before toLong truncates it.
          Right(jsonValue.num.toLong)
        catch
          case e: ujson.Value.InvalidData =>
            Left(Seq(InvalidJSONInput(path, LongType.name, JSONType.Number, JSONType(jsonValue))))
      case DoubleType =>
        try
          // The Double is returned as ujson holds it, with no conversion.
          Right(jsonValue.num)
        catch
          case e: ujson.Value.InvalidData =>
            Left(Seq(InvalidJSONInput(path, DoubleType.name, JSONType.Number, JSONType(jsonValue))))
      case BigIntType =>
        try
          // Big integers come from a JSON string, not a JSON number, e.g.
          // "123456789012345678901234". A JSON number fails with InvalidData, and text such as
          // "1.5" fails with NumberFormatException; both become the same InvalidJSONInput.
          Right(BigInt(jsonValue.str))
        catch
          case _: (ujson.Value.InvalidData | NumberFormatException | java.time.format.DateTimeParseException) =>
            Left(Seq(InvalidJSONInput(path, BigIntType.name, JSONType.String, JSONType(jsonValue))))
      case BigDecimalType =>
        try
          // Same string encoding as BigInt, so "0.1" is parsed from its digits as a BigDecimal
          // rather than through a Double.
          Right(BigDecimal(jsonValue.str))
        catch
          case _: (ujson.Value.InvalidData | NumberFormatException | java.time.format.DateTimeParseException) =>
            Left(Seq(InvalidJSONInput(path, BigDecimalType.name, JSONType.String, JSONType(jsonValue))))
      case LocalDateType =>
        try
          // The string must be in ISO-8601 form, as accepted by LocalDate.parse.
          Right(LocalDate.parse(jsonValue.str))
        catch
          case _: (ujson.Value.InvalidData | NumberFormatException | java.time.format.DateTimeParseException) =>
            Left(Seq(InvalidJSONInput(path, LocalDateType.name, JSONType.String, JSONType(jsonValue))))
      case LocalDateTimeType =>
        try
          // The string must be an ISO local date-time with no offset, as LocalDateTime.parse
          // expects.
          Right(LocalDateTime.parse(jsonValue.str))
        catch
          case _: (ujson.Value.InvalidData | NumberFormatException | java.time.format.DateTimeParseException) =>
            Left(Seq(InvalidJSONInput(path, LocalDateTimeType.name, JSONType.String, JSONType(jsonValue))))
      // Two checks apply: the string must be among set.values, and EnumVal.build must still return
      // Some; either failure gives the same error.
      case set: StringEnumType =>
        try
          val s = jsonValue.str
          if set.values.contains(s) then
            val ev = EnumVal.build(set, s)
            ev match 
              case Some(ev) => Right(ev)
              case None => Left(Seq(InvalidJSONInput(path, set.name, JSONType.String, JSONType(jsonValue))))  
            
          else
            Left(Seq(InvalidJSONInput(path, set.name, JSONType.String, JSONType(jsonValue))))
        catch
          case e: ujson.Value.InvalidData =>
            Left(Seq(InvalidJSONInput(path, set.name, JSONType.String, JSONType(jsonValue))))
      // The raw string is kept as the value once ctt.accepts passes.
      case ctt:ConstrainedTextType =>
        try
          val s = jsonValue.str
          if ctt.accepts(s) then
            Right(s)
          else
            Left(Seq(InvalidJSONInput(path, ctt.name, JSONType.String, JSONType(jsonValue))))
        catch
          case e: ujson.Value.InvalidData =>
            Left(Seq(InvalidJSONInput(path, ctt.name, JSONType.String, JSONType(jsonValue))))
      // Reads the underlying numeric type first, then tests the constraint on whichever runtime
      // class came back. Errors from the underlying read pass through unchanged.
      case ct: ConstrainedNumType =>
        readJsonValue(jsonValue, ct.underlying, path) match
          case Right(o) =>
            o match
              case i: Int =>
                if ct.accepts(i) then
                  Right(i)
                else
                  Left(Seq(InvalidJSONInput(path, ct.name, JSONType.Number, JSONType(jsonValue))))
              case l: Long =>
                if ct.accepts(l) then
                  Right(l)
                else
                  Left(Seq(InvalidJSONInput(path, ct.name, JSONType.Number, JSONType(jsonValue))))
              case d: Double =>
                if ct.accepts(d) then
                  Right(d)
                else
                  Left(Seq(InvalidJSONInput(path, ct.name, JSONType.Number, JSONType(jsonValue))))
              case bi: BigInt =>
                if ct.accepts(bi) then
                  Right(bi)
                else
                  Left(Seq(InvalidJSONInput(path, ct.name, JSONType.Number, JSONType(jsonValue))))
              case bd: BigDecimal =>
                if ct.accepts(bd) then
                  Right(bd)
                else
                  Left(Seq(InvalidJSONInput(path, ct.name, JSONType.Number, JSONType(jsonValue))))
              // A value of any other runtime class cannot be checked, so it is rejected.
              case _ =>
                Left(Seq(InvalidJSONInput(path, ct.name, JSONType.Number, JSONType(jsonValue))))
          case Left(err) => Left(err)
      // The underlying value is read first; the predicate runs only on a successful read, and only
      // when the wrapper has one.
      case wt: WrapperType =>
        readJsonValue(jsonValue, wt.underlying, path) match
          case Right(wv) => wt.predicateOpt match
            case Some(predicate) =>
              // The predicate's variable is bound to the value just read, alongside the default
              // system variables.
              given ParamRuntimeContext = new ParamRuntimeContext(Map(predicate.varId -> wv),SystemRuntimeContext(SystemVars.default))
              val result = interpreter.evaluate(predicate.predicateExp)
              // Only Known(true) accepts the value; Known(false), an evaluation exception and
              // missing data each map to their own error kind.
              result match
                case Known(true) => Right(wv)
                case Known(false) => Left(Seq(ValuePredicateNotSatisfied(path, wt.name)))
                case ee: EvalException => Left(Seq(EvalExceptionDuringPredicateEval(path, wt.name, ee)))
                case mg: MissingGroup => Left(Seq(MissingDataForPredicateEval(path, wt.name, mg)))
            case None => Right(wv)
          case Left(err) => Left(err)
      // A SomeType value is read as its element directly, with no Option around it.
      case st: SomeType =>
        readJsonValue(jsonValue, st.elementType, path)
      // Options are JSON arrays: [] gives None, [5] gives Some(5), and [1,2] gives
      // TwoManyElementsForOption. Every element is read before the count is checked, so element
      // errors win over the count error.
      case ot: OptionType =>
        try
          val seqValues = jsonValue.arr.toSeq
          val rawResult = for (aValue, anIndex) <- seqValues.zipWithIndex yield readJsonValue(aValue, ot.elementType, path :+ Leg.IndexLeg(anIndex))
          val (lefts, values) = rawResult.partition(p => p.isLeft)
          if lefts.isEmpty then
            if values.length > 1 then
              Left(Seq(TwoManyElementsForOption(path, ot.name)))
            else
              Right(values.map(_.toOption.get).headOption)
          else
            // Errors from all failing elements are concatenated, in index order.
            Left(lefts.map(_.swap.toOption.get).flatten)
        catch
          case e: ujson.Value.InvalidData =>
            Left(Seq(InvalidJSONInput(path, ot.name, JSONType.Array, JSONType(jsonValue))))
      // Primitive element types take a separate path that yields a Scala Array (e.g. Array[Int]);
      // all other element types yield a Seq of values.
      case seq: ASeq =>
        try
          // TODO: make common function and DRY with ASet case
          if LGType.isScalaPrimitiveType(seq.elementType) then
            // we build the corresponding Scala primitive array.
            // this should have a lower memory footprint these scala primitive arrays aren't boxed inside the Array
            val arrValues = jsonValue.arr
            // A non-empty sequence type rejects [] before any element is read.
            if arrValues.isEmpty && seq.isInstanceOf[NESeqType] then
              Left(Seq(ConstraintOnNumberElementsNotSatisfied(path, "NESeqType and empty JSON array")))
            else
              // Here elements are converted with no per-element error handling. A wrong element
              // throws InvalidData, which the outer catch reports at the array's path rather than
              // at the element's index.
              seq.elementType match
                case IntType =>
                  Right(arrValues.toArray.map(jv => jv.num.toInt))
                case LongType =>
                  Right(arrValues.toArray.map(jv => jv.num.toLong))
                case DoubleType =>
                  Right(arrValues.toArray.map(jv => jv.num))
                case BooleanType =>
                  Right(arrValues.toArray.map(jv => jv.bool))
          else
            // General path: each element is read with its own IndexLeg, so an error points at e.g.
            // index 2.
            val seqValues = jsonValue.arr.toSeq
            val rawResult = for (aValue, anIndex) <- seqValues.zipWithIndex yield readJsonValue(aValue, seq.elementType, path :+  Leg.IndexLeg(anIndex))
            val (lefts, values) = rawResult.partition(p => p.isLeft)
            if lefts.isEmpty then
              if values.isEmpty && seq.isInstanceOf[NESeqType] then
                Left(Seq(ConstraintOnNumberElementsNotSatisfied(path, "NESeqType and empty JSON array")))
              else
                Right(values.map(_.toOption.get))
            else
              Left(lefts.map(_.swap.toOption.get).flatten)
        catch
          case e: ujson.Value.InvalidData =>
            Left(Seq(InvalidJSONInput(path, seq.name, JSONType.Array, JSONType(jsonValue))))
      // Sets use the same array encoding. Duplicates collapse in toSet, e.g. [1,1,2] gives
      // Set(1,2), and the non-empty check runs before that collapse.
      case set: ASet =>
        try
          val seqValues = jsonValue.arr.toSeq
          val rawResult = for (aValue, anIndex) <- seqValues.zipWithIndex yield readJsonValue(aValue, set.elementType, path :+  Leg.IndexLeg(anIndex))
          val (lefts, values) = rawResult.partition(p => p.isLeft)
          if lefts.isEmpty then
            if values.isEmpty && set.isInstanceOf[NESetType] then
              Left(Seq(ConstraintOnNumberElementsNotSatisfied(path, "NESetType and empty JSON array")))
            else
              Right(values.map(_.toOption.get).toSet)
          else
            Left(lefts.map(_.swap.toOption.get).flatten)
        catch
          case e: ujson.Value.InvalidData =>
            Left(Seq(InvalidJSONInput(path, set.name, JSONType.Array, JSONType(jsonValue))))  
      // A dictionary is a JSON array of {"_1": key, "_2": value} objects, read as a sequence of
      // pairs and then turned into a Map. With duplicate keys, toMap keeps the last pair.
      case dt: DictType =>
        readJsonValue(jsonValue, SeqType(TupleType(dt.keyType, dt.elementType)), path).map(x => x.asInstanceOf[Seq[(?,?)]].toMap)

      // Tuples are JSON objects with positional keys _1, _2 and so on. jsonValue.obj sits outside
      // any try here.
      case tt: TupleType =>
        val objMap = jsonValue.obj
        if tt.size == 2 then
          (objMap.get("_1"), objMap.get("_2")) match
            // Both parts are read even if the first fails, but only the first failure's errors are
            // returned; keys other than _1 and _2 are ignored.
            case (Some(jv1), Some(jv2)) =>
              val ev1 = readJsonValue(jv1, tt.types.head, path :+  Leg.MemberLeg("_1"))
              val ev2 = readJsonValue(jv2, tt.types.tail.head, path :+ Leg.MemberLeg("_2"))
              (ev1, ev2) match
                case (Right(v1), Right(v2)) => Right((v1, v2))
                case (Left(e1), _) => Left(e1)
                case (_, Left(e2)) => Left(e2)
            case _ =>
              Left(Seq(InvalidJSONInput(path, tt.name, JSONType.Object, JSONType(jsonValue))))
        else if tt.size == 3 then
          ???  // TODO: complete
        else
          ??? // TODO: implement with error-handling.
      // Objects must carry an LGType_ string naming their concrete type. Member errors go into a
      // buffer so that one pass reports every problem instead of stopping at the first.
      case ot: ObjType =>
        try
          val errors = scala.collection.mutable.ListBuffer[InputError]()
          val objMap = jsonValue.obj
          // Stays the declared type unless LGType_ names a type that LGType.isA accepts as a
          // subtype of it.
          var concreteType:ObjType = ot
          objMap.get("LGType_") match
            case Some(tjsv) => tjsv match
              case ujson.Str(typeName) =>
                // The type name is resolved against the data model's package list; anything that
                // is not an ObjType is rejected.
                LGType.typeFromString(typeName)(using dataModel.typePackageList.toSeq) match
                  case Right(aType:ObjType) =>
                    if ! LGType.isA(aType, ot) then     // TODO: handle generic types: instance types will not have type parameters
                      errors.append(InvalidJSONInput(path :+ Leg.MemberLeg("LGType_"), ot.name, JSONType.String, JSONType.String)) // TODO: add error: type not a subtype of ot
                    else
                      concreteType = aType
                  case _ =>
                    errors.append(InvalidJSONInput(path :+ Leg.MemberLeg("LGType_"), ot.name, JSONType.String, JSONType.String)) // TODO: add error: invalid LGType_ field, unrecognized type
              case _ =>
                errors.append(InvalidJSONInput(path :+ Leg.MemberLeg("LGType_"), ot.name, JSONType.String, JSONType(tjsv)))
            case None =>
              errors.append(InvalidJSONInput(path :+ Leg.MemberLeg("LGType_"), ot.name, JSONType.String, JSONType.Null)) // TODO: add error: missing LGType_ field.
          // A struct is built from the declared type ot. An entity is built from concreteType, so
          // its members come from the named subtype.
          val ov = ot match
            case st:StructType => StructVal(st)
            case et:EntityType => EntityVal(concreteType.asInstanceOf[EntityType])
          println(s"============== creating a ${ot.name} with location '${pathString(path)}' and type ${concreteType}")  
          // The object is tagged with its path string and stored in the context before its members
          // are read, so a parent is stored ahead of the objects nested in it.
          ov.location = pathString(path)
          orContext.foreach(orc => orc.storeObjectVal(ov))
          // Each JSON key except LGType_ is matched against all members of the concrete type.
          // Attributes are set on the object, has-relationships are read as nested objects and
          // attached, and uses-relationships are read as path strings and recorded for later
          // linking. An unknown key gives UnexpectedKeyOnJSONObject. Members absent from the JSON
          // are not checked here.
          objMap.foreach((k,jsv) => if k != "LGType_" then
            println(s"Looking for member ${k} on type ${concreteType} among: ${concreteType.getAllMembers.map(m => m.name).mkString(", ")}")
            val memberOpt = concreteType.getAllMembers.find(m => m.name == k)
            memberOpt match
              case Some(member) =>
                member match
                  case att: NamedAttribute =>
                    val mtype = att.getType
                    readJsonValue(jsv, mtype, path :+ Leg.MemberLeg(k)) match
                      case Right(vv) =>
                        // a value the attribute refuses is an input error, not a silently absent member
                        if ov.set(att.name, vv).isLeft then
                          errors.addOne(InvalidJSONInput(path :+ Leg.MemberLeg(k), mtype.name, JSONType(jsv), JSONType(jsv)))
                      case Left(err) => errors.addAll(err)
                  case drt: DirectHasRelationshipType =>
                    val mtype = drt.getType
                    readJsonValue(jsv, mtype, path :+ Leg.MemberLeg(k)) match
                      case Right(vv) =>
                        val ve = ov.asInstanceOf[EntityVal]
                        drt.targetMultiplicity match
                          case One => EntityVal.addUnaryRelationship(ve, drt.name, vv.asInstanceOf[ObjectVal])
                          case ZeroOrOne => EntityVal.addOptionalRelationship(ve, drt.name, vv.asInstanceOf[Option[ObjectVal]])
                          case Many(_) => EntityVal.addManyRelationship(ve, drt.name, vv.asInstanceOf[List[ObjectVal]])
                          case OneOrMore(_) => 
                            val list = vv.asInstanceOf[List[ObjectVal]]
                            EntityVal.addOneOrMoreRelationship(ve, drt.name, list.head, list.tail*)
                      case Left(err) => errors.addAll(err)
                  case dur: DirectUsesRelationshipType =>
                    // TODO: pass down the id type to replace TextType in the instantiation of OptionType, SeqType, etc. below.
                    val mtype = dur.targetMultiplicity match
                      case ZeroOrOne => OptionType(TextType)
                      case One => TextType
                      case Many(_) => SeqType(TextType)
                      case OneOrMore(_) => NESeqType(TextType)
                    readJsonValue(jsv, mtype, path :+ Leg.MemberLeg(k)) map{ 
                      // Normalises the three possible shapes to a list of paths: a String x
                      // becomes List(x), None becomes Nil, and a sequence is copied to a List.
                      // String has to come first, and the Option and Seq patterns check only the
                      // outer class.
                      case aPath:String => List(aPath)
                      case optPath:Option[String] => optPath.toList
                      case paths:Seq[String] => paths.toList
                    } match
                      case Right(paths) =>
                        val useInfo = UsesRelationshipInfo(ov.asInstanceOf[EntityVal], dur.name, dur.targetMultiplicity, paths)
                        orContext.foreach(orc => orc.usesRelationshipInfo.addOne(useInfo))
                      case Left(err) => errors.addAll(err)
                      
              case None =>
                errors.addOne(UnexpectedKeyOnJSONObject(path, k, ot.name))  // TODO: build proper error
          )
          // The postcondition is evaluated only when reading produced no errors, so it always sees
          // a fully populated object.
          if errors.nonEmpty then
            Left(errors.toSeq)
          else
            // The postcondition pairs a variable id with an expression. The new object is bound to
            // that id, and the outcomes map to errors the same way as for wrapper predicates.
            ov.objectType.consPostcondition match
              case None => Right(ov)
              case Some(pc) =>
                given ParamRuntimeContext = new ParamRuntimeContext(Map(pc._1 -> ov), SystemRuntimeContext(SystemVars.default))
                val result = interpreter.evaluate(pc._2)
                result match
                  case Known(true) => Right(ov)
                  case Known(false) => Left(Seq(ValuePredicateNotSatisfied(path, ot.name)))
                  case ee: EvalException => Left(Seq(EvalExceptionDuringPredicateEval(path, ot.name, ee)))
                  case mg: MissingGroup => Left(Seq(MissingDataForPredicateEval(path, ot.name, mg)))
        catch
          // Reached when jsonValue.obj finds something other than a JSON object, e.g. an array
          // where an object was expected.
          case e : ujson.Value.InvalidData =>
            Left(Seq(InvalidJSONInput(path, ot.name, JSONType.Object, JSONType(jsonValue))))
  }


  /**
   * The top level must be a JSON object keyed by input name; any other JSON throws a Throwable
   * rather than returning Left.
   */
  override def readInputsFromString(jsonStr: String, inputTypes: Seq[(String, LGType)]): Either[Seq[InputError], Seq[(String, Any)]] =
    ujson.read(jsonStr) match
      case jsonObj:ujson.Obj =>
        readInputs(jsonObj, inputTypes)
      case _ => throw new Throwable("Not a JSON dictionary for input parameters.") // TODO : make proper error message.


  /**
   * Keys must match the declared input names exactly. Expected {a,b} with given {a,b,c} or {a}
   * fails before anything is read. One reading context is shared across all inputs.
   */
  override def readInputs(jsonObj: ujson.Obj, inputTypes: Seq[(String, LGType)]): Either[Seq[InputError], Seq[(String, Any)]] =
    val objMap = jsonObj.obj
    val requiredKeys = inputTypes.map(_._1).toSet
    if objMap.keySet != requiredKeys then
      Left(Seq(WrongInputKeysInParamDictionary(requiredKeys, objMap.keySet)))
    else
      val readingContext = new ObjectReadingContext
      given Option[ObjectReadingContext] = Some(readingContext)
      val kvPairs = for
        input <- inputTypes
        // Always present here because the key sets are equal; the results follow the order of
        // inputTypes.
        inputValue <- objMap.get(input._1)
      yield
        val inputType = input._2
        val readResult = readJsonValue(inputValue, inputType, Seq(Leg.MemberLeg(input._1)))
        readResult.map((input._1, _))

      // Each input's errors are kept, so failures in several inputs are all reported together.
      val (lefts, values) = kvPairs.partition(_.isLeft)
      if lefts.isEmpty then
        // Uses relationships are linked only after every input reads cleanly, so objects read from
        // any input are already in the context by then.
        readingContext.buildUseRelationships()
        Right(values.map(_.toOption.get))
      else
        Left(lefts.map(_.swap.toOption.get).flatten)

/*
 * Converts a LuegoPackage of user-defined types to a ujson tree and back, written as JSON text or
 * as upack binary. The write methods build an IRReadWriteUPickle from the data model and runtime
 * path and hand it to tpWriter, which emits one object per defined type, tagged by "kind", with
 * expressions embedded as JSON strings. The parse methods go through tpReader, which registers the
 * new package in the DataModel first. It then creates types in array order and defers object-type
 * members and predicates until every type exists. Writer and reader must agree on every field name
 * and on each kind tag.
 */
package luego.types

import luego.runtime.execlogic.{IRReadWrite, IRReadWriteUPickle}
import luego.types.Members.*
import os.Path
import ujson.{Arr, Null, Num, Str}

import scala.collection.mutable

object TypesReadWrite {

  /**
   * The default indent of -1 gives compact upickle output. The same value is given as an Int
   * because tpWriter takes indent through a using clause.
   */
  def toJSON(tp: LuegoPackage, indent: Int = -1)
            (using dataModel: DataModel, runtimePath: os.Path): String = {
    given Int = indent
    // tpWriter uses this to turn the IR expressions of predicates and derived members into
    // strings.
    given IRReadWrite = new IRReadWriteUPickle(dataModel, runtimePath)
    given upickle.default.Writer[LuegoPackage] = tpWriter

    upickle.default.write(tp, indent = indent)
  }

  /**
   * Builds the same tree as toJSON, but encodes it with upack. writeBinary takes no indent, so the
   * indent value only reaches tpWriter's using clause.
   */
  def toBinary(tp: LuegoPackage, indent: Int = -1)
              (using dataModel: DataModel, runtimePath: os.Path): Array[Byte] = {
    given Int = indent
    given IRReadWrite = new IRReadWriteUPickle(dataModel, runtimePath)
    given upickle.default.Writer[LuegoPackage] = tpWriter

    upickle.default.writeBinary(tp)
  }

  /**
   * Reading has a side effect: tpReader adds the new package to the given DataModel before any
   * type is read.
   */
  def parseJSONString(s: String)(using dataModel: DataModel, runtimePath: os.Path): LuegoPackage =
    given upickle.default.Reader[LuegoPackage] = tpReader
    upickle.default.read[LuegoPackage](ujson.Readable.fromString(s))

  /**
   * reader[ujson.Value] also accepts upack input, so binary and JSON share one tpReader.
   */
  def parseBinary(b: Array[Byte])(using dataModel: DataModel, runtimePath: Path): LuegoPackage =
    given upickle.default.Reader[LuegoPackage] = tpReader
    upickle.default.readBinary[LuegoPackage](upack.Readable.fromByteArray(b))
}

import upickle.default.*

/**
 * Rebuilds a package from the tree made by tpWriter. Types are created in array order, so an
 * entity's parent must come before it. The members and predicates of object types are read once
 * every type of the package exists, since they may name types listed later.
 */
def tpReader(using dataModel: DataModel, runtimePath: os.Path): Reader[LuegoPackage] = reader[ujson.Value].map[LuegoPackage] { jsonValue =>
    // One reader handles every expression string in the package: wrapper predicates, derived
    // members and object-type predicates.
    val expRW = IRReadWrite(dataModel, runtimePath)

    val packageName = jsonValue.obj("name").str
    val imports = jsonValue.obj("imports").arr.map(e => e.str).toSeq
    val tp = new LuegoPackage(packageName, imports)
    // The package is registered before any type is read, so later lookups through the data model
    // can reach it. If reading then throws, the package stays registered.
    summon[DataModel].addTypePackage(tp)
    val objMap = jsonValue.obj

    // flatMap keeps only imports the data model already holds. Names from any other import will
    // not resolve when members are read.
    val packagesToImport: Seq[LuegoPackage] = imports.flatMap { tpn =>
      summon[DataModel].getTypePackage(tpn)
    }

    val definedTypes = objMap.obj("definedTypes").arr
    // Each closure reads members or a predicate of one object type. Running them after the loop
    // lets a member name a type defined later in the array.
    val memberReaders = mutable.ListBuffer[() => Unit]()

    definedTypes.foreach { definedTypeJson =>
      val definedTypeObjectMap = definedTypeJson.obj
      val kind = definedTypeObjectMap.obj("kind").str
      val typeName = definedTypeObjectMap.obj("name").str
      
      kind match {
        case "Wrapper" =>
          val underlyingString = definedTypeObjectMap.obj("underlying").str
          // Only this package is in scope here, not its imports. The underlying type must resolve
          // to a BasicTypeC, or unreadable throws.
          val underlying = LGType.typeFromString(underlyingString)(using List(tp)) match {
            case Right(bt: BasicTypeC) => bt
            case other => unreadable(s"underlying type $underlyingString of $typeName", other)
          }
          // The predicate is stored as an array of zero or one entries. An empty array gives None.
          val predicateOpt = definedTypeObjectMap.obj("predicate").arr.headOption.map { pred =>
            val varId = pred.obj.obj("varId").str
            val source = pred.obj.obj("source").str
            val exp = expRW.readExp(pred.obj.obj("exp").str) match {
              case Left(error) => throw error.t
              case Right(exp) => exp
            }
            PredicateDef(varId, source, exp)  
          }
          // The operator settings are not in the tree, so every wrapper read back gets the
          // defaultOpsControl values.
          val wt = WrapperType(tp, typeName, underlying, predicateOpt, 
            defaultOpsControl.opsWithUnderlying,
            defaultOpsControl.opsWithin,
            defaultOpsControl.unaryOps)
          tp.addWrapperType(wt)

        case "ConstrainedText" =>
          val minLengthOpt = {
            val minL = definedTypeObjectMap.obj("minLength")
            // JSON null means no bound. A number is truncated by toInt, so 5.0 becomes 5.
            if (minL == Null) None
            else Some(minL.num.toInt) 
          }
          val maxLengthOpt = {
            val maxL = definedTypeObjectMap.obj("maxLength")
            if (maxL == Null) None
            else Some(maxL.num.toInt) 
          }
          val regexOpt = {
            val regex = definedTypeObjectMap.obj("regex")
            if (regex == Null) None
            else Some(regex.str)
          }
          tp.newConstrainedTextType(typeName, minLengthOpt, maxLengthOpt, regexOpt)
          
        case "Enum" => 
          val isOrdered = definedTypeObjectMap.obj("ordered").bool
          // Value order is kept as written, which matters when the enum is ordered.
          val possibleValues = definedTypeObjectMap.obj("possibleValues").arr.map(_.str).toArray
          if (isOrdered)
            tp.newOrderedEnumType(typeName, possibleValues)
          else
            tp.newEnumType(typeName, possibleValues)
         
        case "ConstrainedNum" =>
          val underlyingType = {
            val underlyingString = definedTypeObjectMap.obj("underlying").str
            // The underlying type must resolve to a NumericExt. Any other result throws through
            // unreadable.
            LGType.typeFromString(underlyingString)(using List(tp)) match {
              case Right(und: NumericExt) => und
              case other => unreadable(s"underlying type $underlyingString of $typeName", other)
            }
          }
          val minOpt = {
            val min = definedTypeObjectMap.obj("min")
            if min == Null then None
            else {
              // Bounds are read from strings, so a value such as "0.1" becomes an exact BigDecimal
              // rather than a rounded double.
              Some(NumBound(BigDecimal(min.obj.obj("v").str), min.obj.obj("exclusive").bool))
            }  
          }
          val maxOpt = {
            val max = definedTypeObjectMap.obj("max")
            if max == Null then None
            else {
              Some(NumBound(BigDecimal(max.obj.obj("v").str), max.obj.obj("exclusive").bool))
            }
          }
          val stepOpt = {
            val step = definedTypeObjectMap.obj("step")
            if step == Null then None
            else {
              Some(BigDecimal(step.str))
            }  
          }
          tp.newConstrainedNumType(typeName, underlyingType, minOpt , maxOpt, stepOpt)
          
        // Structs and entities are created now but have no members yet. Their contents are read
        // later through memberReaders.
        case "Struct" | "Entity" =>
          val ot: ObjType = kind match {
            case "Struct" => tp.newStructType(typeName)
            case "Entity" =>
              val parent = definedTypeObjectMap.obj("parent")
              if (parent == Null)
                tp.newEntityType(typeName)
              else {
                // The parent is looked up by name through the data model, so it must exist before
                // this entry is read. That means an earlier array entry or a registered package. A
                // name that is not found gives None, and the entity is created without a parent.
                val parentEntity = summon[DataModel].getTypeByName(parent.str).asInstanceOf[Option[EntityType]]
                tp.newEntityType(typeName, parentEntity)  
              }
          }
          
          // The closure captures ot and this entry's JSON. Nothing is read until the loop over all
          // types has finished.
          memberReaders += (() => definedTypeObjectMap.obj("members").arr.foreach { member =>
            val memberObj = member.obj
            val kind = memberObj.obj("kind").str
            kind match {
              case "Attribute" =>
                // typeFromString searches this package first, then the imports that were found.
                given Seq[LuegoPackage] = tp +: packagesToImport
                val name = memberObj.obj("name").str
                val typeString = memberObj.obj("type").str
                val multiplicityString = memberObj.obj("multiplicity").str
                val singOpt = {
                  // No singular name is read for "1" and "0..1". Any other multiplicity string
                  // needs a "singular" field, and the following .get throws if Multiplicity.parse
                  // fails.
                  if (multiplicityString == "0..1") None
                  else if (multiplicityString == "1") None
                  else Some(memberObj.obj("singular").str)
                }
                val multiplicity = Multiplicity.parse(multiplicityString, singOpt).get
                val required = memberObj.obj("required").bool
                LGType.typeFromString(typeString) match
                  case Right(theType) =>
                    ot.addAttribute(name, theType, multiplicity, required)
                  case other => unreadable(s"type $typeString of $typeName.$name", other)

              case "Has" | "Uses" =>
                given Seq[LuegoPackage] = tp +: packagesToImport
                val name = memberObj.obj("name").str
                val multiplicityString = memberObj.obj("multiplicity").str
                val singOpt = {
                  if (multiplicityString == "0..1") None
                  else if (multiplicityString == "1") None
                  else Some(memberObj.obj("singular").str)
                }
                val multiplicity = Multiplicity.parse(multiplicityString, singOpt).get
                val required = memberObj.obj("required").bool
                val typeString = memberObj.obj("type").str
                LGType.typeFromString(typeString) match 
                  case Right(destinationType: ObjType) =>
                    // The kind tag alone decides the relationship type: "Has" gives Has, and
                    // "Uses" gives Uses.
                    val relType: RelationshipEnumType = if kind == "Has" then Has else Uses
                    // The cast means Has or Uses members are only accepted on entity types. A
                    // struct listing one throws ClassCastException.
                    ot.asInstanceOf[EntityType].addRelationship(name, relType, multiplicity, destinationType, required)
                  case other => unreadable(s"type $typeString of $typeName.$name", other)
                  
              case "Derived" =>
                val name = memberObj.obj("name").str
                val source = memberObj.obj("source").str
                // A bad expression string rethrows the error carried in the Left.
                val exp = expRW.readExp(memberObj.obj("exp").str) match {
                  case Right(exp) => exp
                  case Left(error) => throw error.t
                }
                given Seq[LuegoPackage] = tp +: packagesToImport
                val multiplicityString = memberObj.obj("multiplicity").str
                // Derived members read singular with strOpt, so null is accepted whatever the
                // multiplicity.
                val singOpt = memberObj.obj("singular").strOpt
                val multiplicity = Multiplicity.parse(multiplicityString, singOpt).get
                val typeString = memberObj.obj("type").str
                LGType.typeFromString(typeString) match
                  case Right(derivedType: LGType) =>
                    val derivedMember = DerivedMember(name, source, exp, derivedType, multiplicity)
                    ot.addDerivedMember(derivedMember)
                  case other => unreadable(s"type $typeString of $typeName.$name", other)

              case _ =>
                // other member kinds are skipped
            }
          })
          // The type predicate, if any, is checked when an object of this type is read as input.
          memberReaders += (() => definedTypeObjectMap.obj("predicate").arr.headOption.foreach { pred =>
            // The stored varId and expression go to setPredicate. Object predicates carry no
            // source text.
            expRW.readExp(pred.obj("exp").str) match {
              case Right(exp) => ot.setPredicate(pred.obj("varId").str, exp)
              case Left(error) => throw error.t
            }
          })
      }
    }
    // Runs the deferred readers in array order. For each object type, its members are read before
    // its predicate.
    memberReaders.foreach(_())

    // Returns the package that was already added to the data model.
    tp
}

/**
 * Used on every failed type lookup. A Left's messages are joined with "; ", and a Right of the
 * wrong kind is reported as unexpected.
 */
private def unreadable(what: String, found: Either[List[String], LGType]): Nothing =
  throw new IllegalArgumentException(s"Cannot read $what: " + found.fold(_.mkString("; "), t => s"unexpected $t"))

def tpWriter(using indent: Int, expRW: IRReadWrite): Writer[LuegoPackage] = writer[ujson.Value].comap[LuegoPackage] { tp =>
  // Emits types in definedTypes order. The reader relies on this order: an entity's parent must be
  // written before the entity.
  val typeArray = tp.definedTypes.map { definedType =>
    val dtJson = ujson.Obj()
    val dict = dtJson.value
    definedType match {
      case ot: ObjType =>
        ot match {
          case st: StructType =>
            dict.put("name", Str(st.sName))
          case et: EntityType =>
            dict.put("name", Str(et.eName))
            // The parent is written by name only. The reader resolves it through the data model.
            dict.put("parent", et.parent.fold(Null)(p => Str(p.name)))
        }

        dict.put("kind", Str(if ot.isInstanceOf[StructType] then "Struct" else "Entity"))
        // Only the type's own members: an entity's inherited ones come with its parent.
        val memberJsonObjArray = ot.getMembers.map { member =>
          member match {

            case att: NamedAttribute =>
              val attObj = ujson.Obj()
              attObj.value.put("kind", Str("Attribute"))
              attObj.value.put("name", Str(att.name))
              attObj.value.put("type", Str(att.elementType.name))
              attObj.value.put("multiplicity", Str(att.multiplicity.toString))
              // Singular is null exactly for One and ZeroOrOne, mirroring the reader, which only
              // asks for it for the other multiplicities.
              attObj.value.put("singular", att.multiplicity match {
                case One | ZeroOrOne => Null
                case Many(sing) => Str(sing)
                case OneOrMore(sing) => Str(sing)
              })
              attObj.value.put("required", ujson.Bool(att.required))
              attObj.value.put("isAbstract", ujson.Bool(att.isAbstract))
              attObj.value.put("gender", att.genderOpt.fold(Null)(g => Str(g.toString)))
              attObj

            case has: DirectHasRelationshipType =>
              val hasObj = ujson.Obj()
              hasObj.value.put("kind", Str("Has"))
              hasObj.value.put("name", Str(has.name))
              hasObj.value.put("multiplicity", Str(has.targetMultiplicity.toString))
              hasObj.value.put("singular", has.targetMultiplicity match {
                case One | ZeroOrOne => Null
                case Many(sing) => Str(sing)
                case OneOrMore(sing) => Str(sing)
              })
              // The target type is written as its string form and resolved back with
              // typeFromString. The reader requires the result to be an ObjType.
              hasObj.value.put("type", Str(has.targetType.toString))
              hasObj.value.put("required", ujson.Bool(has.required))
              hasObj.value.put("gender", has.genderOpt.fold(Null)(g => Str(g.toString)))
              hasObj

            case uses: DirectUsesRelationshipType =>
              val usesObj = ujson.Obj()
              usesObj.value.put("kind", Str("Uses"))
              usesObj.value.put("name", Str(uses.name))
              usesObj.value.put("multiplicity", Str(uses.targetMultiplicity.toString))
              usesObj.value.put("singular", uses.targetMultiplicity match {
                case One | ZeroOrOne => Null
                case Many(sing) => Str(sing)
                case OneOrMore(sing) => Str(sing)
              })
              usesObj.value.put("type", Str(uses.targetType.toString))
              usesObj.value.put("required", ujson.Bool(uses.required))
              usesObj.value.put("gender", uses.genderOpt.fold(Null)(g => Str(g.toString)))
              usesObj

            case derMbr: DerivedMember =>
                  val derivedObj = ujson.Obj()
                  derivedObj.value.put("kind", Str("Derived"))
                  derivedObj.value.put("name", Str(derMbr.name))
                  derivedObj.value.put("source", Str(derMbr.expSource))
                  // The IR expression is nested as a JSON string inside the tree. The reader
                  // parses it back with readExp.
                  derivedObj.value.put("exp", Str(expRW.toJSON(derMbr.exp)))
                  derivedObj.value.put("multiplicity", Str(derMbr.multiplicity.toString))
                  derivedObj.value.put("singular", derMbr.multiplicity match {
                    case One | ZeroOrOne => Null
                    case Many(sing) => Str(sing)
                    case OneOrMore(sing) => Str(sing)
                  })
                  // The reader accepts any type string that typeFromString resolves.
                  derivedObj.value.put("type", Str(derMbr.elementType.toString))
                  derivedObj.value.put("gender", derMbr.genderOpt.fold(Null)(g => Str(g.toString)))

                  derivedObj
          }
        }
        val memberArray = mutable.ArrayBuffer[ujson.Value]()
        memberJsonObjArray.foreach(m => memberArray.addOne(m))
        dict.put("members", Arr(memberArray))
        // Same shape as a wrapper's predicate: an array of zero or one entries.
        dict.put("predicate", ot.consPostcondition.fold(Arr()) { (varId, exp) =>
          Arr(ujson.Obj("varId" -> varId, "exp" -> expRW.toJSON(exp)))
        })

      case wt: WrapperType =>
        dict.put("name", Str(wt.wtName))
        dict.put("kind", Str("Wrapper"))
        dict.put("underlying", Str(wt.underlying.name))
        val predicateArr = wt.predicateOpt match {
          case None => Arr()
          case Some(predicateDef) =>
            val predObj = ujson.Obj()
            predObj.value.put("varId", Str(predicateDef.varId))
            predObj.value.put("source", Str(predicateDef.source))
            predObj.value.put("exp", Str(expRW.toJSON(predicateDef.predicateExp)))
            Arr(predObj)  
        }
        dict.put("predicate", predicateArr)

      case set: StringEnumType =>
        dict.put("name", Str(set.enumName))
        dict.put("kind", Str("Enum"))
        dict.put("ordered", ujson.Bool(set.ordered))
        // Values are written in their stored order, which the reader keeps.
        dict.put("possibleValues", Arr(set.values.map(v => Str(v))*))

      case cnt: ConstrainedNumType =>
        dict.put("name", Str(cnt.cntName))
        dict.put("kind", Str("ConstrainedNum"))
        dict.put("underlying", Str(cnt.underlying.name))
        dict.put("min",
          cnt.minOpt.fold(Null) {min =>
            // String.valueOf keeps the decimal text, so the reader's BigDecimal rebuilds the same
            // value.
            ujson.Obj("v" -> String.valueOf(min.value), "exclusive" -> min.exclusive)
          }
        )
        dict.put("max",
          cnt.maxOpt.fold(Null) { max =>
            ujson.Obj("v" -> String.valueOf(max.value), "exclusive" -> max.exclusive)
          }
        )
        // The step is a string for the same reason as the bounds. Null means no step.
        dict.put("step", cnt.stepOpt.fold(Null) {step => Str(String.valueOf(step))})

      case ctt: ConstrainedTextType =>
        dict.put("name", Str(ctt.cttName))
        dict.put("kind", Str("ConstrainedText"))
        // Lengths are written as JSON numbers, and absent ones as null. The reader turns them back
        // with toInt.
        dict.put("minLength", ctt.minLengthOpt.fold(Null) { m => Num(m) } )
        dict.put("maxLength", ctt.maxLengthOpt.fold(Null) { m => Num(m) } )
        dict.put("regex", ctt.regexOpt.fold(Null) { r => Str(r) } )
        
    }

    dtJson
  }
  val arrayBuffer = mutable.ArrayBuffer[ujson.Value]()
  // Copies into an ArrayBuffer because ujson.Arr wraps a mutable buffer.
  typeArray.foreach(tt => arrayBuffer.addOne(tt))
  val definedTypes = new Arr(arrayBuffer)

  // This is the top-level shape the reader expects: name, an array of import names, and
  // definedTypes.
  ujson.Obj(
    "name" -> tp.name,
    "imports" -> tp.imports,
    "definedTypes" -> definedTypes
  )
}

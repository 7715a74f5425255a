/*
 * Holds the runtime values of struct and entity instances: stored attributes keyed by name,
 * derived attributes computed on demand and cached per object, and, for entities, named
 * relationships split into owned ("has") and referenced ("uses") maps. Each write is checked
 * against the object's ObjType, and a problem comes back as a DataRuntimeError value instead of
 * being thrown. Ownership is tracked through the dotted location path. An owned object gets its
 * owner's path plus the relationship name, with an [index] suffix for optional and multi-valued
 * relationships, and assignLocation pushes a new path down the has-tree. The EntityVal instance
 * methods accept owners that are not yet placed, while the companion add*Relationship methods
 * require the owner to have a location.
 */
package luego.runtime.values

import scala.collection.mutable.{HashMap, ListBuffer}
import luego.runtime.interpret.{LuegoInterpreter, ParamRuntimeContext, SystemRuntimeContext}
import luego.types.*
import luego.types.Members.*
import luego.runtime.results.*
import luego.runtime.values.ObjectVal.pathSeparator

/**
 * Base for both value kinds. Subclasses supply objectType, member lookup and allMembers, while
 * stored and derived attribute handling is shared here.
 */
abstract class ObjectVal {
  /**
   * Null until the object is given a root id or placed under an owner, and the ownership checks
   * below test exactly that null. Paths join the root id and relationship names with
   * pathSeparator, e.g. "r.a.b[1]".
   */
  var location: String = _
  /*
   An attribute with a null value is represented by its absence from the map.
   */
  val attributeMap = new HashMap[String, Any]()

  /**
   * Cache of derived-attribute results by name, allocated on first use through
   * derivedAttributeMap. set and removeAttribute leave its entries untouched, so a cached value
   * stays as first computed.
   */
  private var derivedAttributeMapX: HashMap[String, Result[Any]] = _
  def derivedAttributeMap =
    if (derivedAttributeMapX == null) {
      derivedAttributeMapX = new HashMap[String, Result[Any]]()
      derivedAttributeMapX
    } else derivedAttributeMapX

  def objectType: ObjType

  def member(memberName: String)(using interpreter: LuegoInterpreter, src: SystemRuntimeContext): Option[Any]

  /**
   * The Option[T] cast is erased and so not checked here; a mismatched T shows up as a
   * ClassCastException where the value is later used.
   */
  def attributeValue[T](name: String): Option[T] = {
    attributeMap.get(name).asInstanceOf[Option[T]]
  }

  /**
   * Removing the entry makes the attribute read as null, following the convention on attributeMap.
   */
  def removeAttribute(name: String): Unit = {
    attributeMap.remove(name)
  }

  /**
   * On a cache hit the stored Result is returned. Otherwise the type's derived member is evaluated
   * with "this" bound to this object in a ParamRuntimeContext layered over src, and the result is
   * cached. The getOrElse default is by-name, so evaluation happens only on a miss. An undefined
   * name yields an EvalCustomException that is returned but not cached.
   */
  def derivedValue(name: String)(implicit interpreter: LuegoInterpreter, src: SystemRuntimeContext): Result[Any] = {
    derivedAttributeMap.getOrElse(name, {
      objectType.getDerivedMember(name) match {
        case Some(derivedAttribute) =>
          val paramContext = ParamRuntimeContext(src, ("this", this))
          val e = interpreter.evaluate(derivedAttribute.exp)(using paramContext)
          derivedAttributeMap.put(name, e)
          e
        case None => EvalCustomException(s"$name is not a derived attribute on type ${objectType.name}")
      }
    })
  }

  /**
   * Same evaluate-and-cache path as derivedValue, but a name that is neither cached nor derived
   * gives None instead of an error result. The member implementations use it as their last
   * fallback.
   */
  def derivedValueOpt(name: String)(implicit interpreter: LuegoInterpreter, src: SystemRuntimeContext): Option[Result[Any]] = {
    derivedAttributeMap.get(name).orElse(
      objectType.getDerivedMember(name).map{
        da =>
          val paramContext = ParamRuntimeContext(src, ("this", this))
          val e = interpreter.evaluate(da.exp)(using paramContext)
          derivedAttributeMap.put(name, e)
          e
      }
    )
  }

  /**
   * Rejects undeclared names and null values, then checks the value against the declared type with
   * HasType. For a StringEnumType a string is stored as an EnumVal holding its position in the
   * enum's values. For example, with values ("low", "high"), setting "high" stores EnumVal(set,
   * 1). The Right always carries the value passed in, not what was stored.
   */
  def set(name: String, v: Any): Either[DataRuntimeError, Any] = {
    objectType.getAttribute(name) match {
      case Some(namedAttr) =>
        if (v == null)
          Left(AttributeNullValue(objectType, name, location))
        else if (!HasType.valueHasType(v, namedAttr.getType))
          namedAttr.getType match {
            // The error kind depends only on whether the declared type is an enum, so enum
            // mismatches carry the enum type for reporting.
            case set: StringEnumType => Left(WrongTypeForEnumAttributeValue(objectType, name, v, v.getClass.getName, set))
            case _                   => Left(WrongTypeForAttributeValue(objectType, name, v, v.getClass.getName, namedAttr.getType))
          }
        else {
          namedAttr.getType match {
            case set: StringEnumType =>
              v match {
                case str:String =>
                  attributeMap.put(name, EnumVal(set, set.values.indexOf(str)))
                  Right(v)
                // A non-string value that passed the enum type check is stored unchanged.
                case _ =>
                  attributeMap.put(name, v)
                  Right(v)
              }
            case _ =>
              attributeMap.put(name, v)
              Right(v)
          }
        }
      case None =>
        Left(AttributeNotDefined(objectType, name, location))
    }
  }

  /**
   * Every pair is applied in order, and successful writes stay in place even when other pairs
   * fail. For example, with pairs (a, 1), (zz, 2), (b, 3) and zz undeclared, a and b are stored
   * and the result is Left holding the single AttributeNotDefined.
   */
  def setMultiple(pairs: (String, Any)*): Either[Seq[DataRuntimeError], Seq[Any]] = {
    val eithers = for {
      pair <- pairs
    } yield this.set(pair._1, pair._2)
    ObjectVal.foldEithers(eithers)
  }

  override def toString: String = this.toDetailedString
  /**
   * Nested ObjectVals, and ObjectVals inside lists, are expanded with their own detailed strings;
   * every other value is printed as it is.
   */
  def toDetailedString: String = {
    val membersString = this.allMembers.map { pair =>
      val elt = pair._2
      val str = elt match {
        case be:ObjectVal => be.toDetailedString
        case beList:List[?] => beList.map{
          case be2: ObjectVal => be2.toDetailedString
          case x => x
        }
        case _ => pair._2
      }
      s"""${pair._1} = $str"""
    }.mkString(", ")

    // Any object type that is not an EntityType is labelled "Struct".
    val objectTypeStr = if (objectType.isInstanceOf[EntityType]) "Entity" else "Struct"

    s"""$objectTypeStr(type = $objectType, loc = $location, members = $membersString)"""
  }

  def allMembers: List[(String, Any)]
}

/**
 * Struct values have no relationships. Their members are the stored attributes, then derived
 * attributes.
 */
class StructVal(val structType: StructType) extends ObjectVal {

  override def objectType: ObjType = structType

  override def member(memberName: String)(using interpreter: LuegoInterpreter, src: SystemRuntimeContext): Option[Any] = {
    attributeMap.get(memberName).orElse(derivedValueOpt(memberName))
  }

  /**
   * Derived attributes are not included, only what set has stored.
   */
  override def allMembers: List[(String, Any)] = {
    attributeMap.toList
  }
}

object StructVal {
  def apply(structType: StructType): StructVal =
      new StructVal(structType)

  /**
   * Gives the struct a root path so that later path checks treat it as placed.
   */
  def newRootStruct(id: String, structType: StructType): StructVal = {
    val root = new StructVal(structType)
    root.location = id
    root
  }
}

/**
 * In hasRelationshipMap a value is an ObjectVal, an Option or a List, depending on the
 * relationship's multiplicity; assignLocation relies on those three shapes. usesRelationshipMap is
 * allocated lazily like the derived cache.
 */
class EntityVal(val entityType: EntityType) extends ObjectVal {
  val hasRelationshipMap = new HashMap[String, AnyRef]
  var usesRelationshipMapX: HashMap[String, AnyRef] = _
  def usesRelationshipMap = if (usesRelationshipMapX == null) {
    usesRelationshipMapX = new HashMap[String, AnyRef]
    usesRelationshipMapX
  } else usesRelationshipMapX

  override def objectType: ObjType = entityType

  /**
   * True when be's path begins with this one's, so an entity counts as its own ancestor; an entity
   * not yet owned is no one's ancestor and has none.
   */
  def isAncestorOf(be: EntityVal): Boolean = {
    // Example: this at "r.a" and be at "r.a.b[0]" gives true, and be at "r" gives false.
    be.location != null && location != null && be.location.nonEmpty && location.nonEmpty && be.location.startsWith(location)
  }

  /**
   * Looks up the declared relationship, then requires multiplicity One and kind Has, each failure
   * returning WrongRelationshipTarget. Only an EntityVal destination is checked for an existing
   * owner; any other ObjectVal is stored whatever its location. Success returns None.
   */
  def hasOne(name: String, destination: ObjectVal): Option[DataRuntimeError] = {
    entityType.getDirectRelationship(name) match {
      case Some(rel) => rel.targetMultiplicity match {
        case One =>
          rel.relType match {
            case Has =>
              destination match {
                case be:EntityVal =>
                  if (be.location != null)
                          return Some(TargetObjectAlreadyOwned(name,destination,location))
                case _ =>
              }
              // An owner without a path stores the child without one. assignLocation gives it a
              // path once the owner is placed. Example: owner "r.a", name "b" gives "r.a.b".
              if (location != null)
                EntityVal.assignLocation(destination,s"""${location}${ObjectVal.pathSeparator}$name""")
              hasRelationshipMap.put(name, destination)
              None
            case _ =>
              Some(WrongRelationshipTarget(entityType, name, rel.relType, rel.targetMultiplicity, Has, "One", location))
          }
        case _ =>
          Some(WrongRelationshipTarget(entityType, name, rel.relType, rel.targetMultiplicity, Has, "One", location))
      }
      case None =>
        Some(RelationshipNotDefined(entityType, name, location))
    }
  }

  /**
   * The Option itself is stored, so None is recorded explicitly as an empty relationship. The
   * owned target's path ends in "[0]", for example "r.a.opt[0]".
   */
  def hasZeroOrOne(name: String, obe: Option[ObjectVal]): Option[DataRuntimeError] = {
    entityType.getDirectRelationship(name) match {
      case Some(rel) => rel.targetMultiplicity match {
        case ZeroOrOne =>
          rel.relType match {
            case Has =>
              obe match {
                case Some(actualBE) =>
                  // Unlike hasOne, this check reads location on any ObjectVal but reports it only
                  // for an EntityVal.
                  if (actualBE.isInstanceOf[EntityVal] && actualBE.location != null)
                    return Some(TargetObjectAlreadyOwned(name, actualBE, location))
                  if (location != null)
                    EntityVal.assignLocation(actualBE, s"""${location}${ObjectVal.pathSeparator}$name[0]""")
                  hasRelationshipMap.put(name, obe)
                  None
                case None =>
                  hasRelationshipMap.put(name, None)
                  None
              }
            case _ =>
              Some(WrongRelationshipTarget(entityType, name, rel.relType, rel.targetMultiplicity, Has, "ZeroOrOne", location))
          }
        case _ =>
          Some(WrongRelationshipTarget(entityType, name, rel.relType, rel.targetMultiplicity, Has, "ZeroOrOne", location))
      }
      case None =>
        Some(RelationshipNotDefined(entityType, name, location))
    }
  }

  def hasMany(name: String, destinations: ObjectVal*): Option[DataRuntimeError] = {
    hasMany(name, destinations.toList)
  }

  /**
   * Requires the relationship to be a DirectHasRelationshipType with Many multiplicity before
   * delegating to hasSeveral.
   */
  def hasMany(name: String, destinations: List[ObjectVal]): Option[DataRuntimeError] = {
    entityType.getDirectRelationship(name) match {
      case Some(rel) =>
        rel match {
          case hasRel:DirectHasRelationshipType =>
            hasRel.targetMultiplicity match {
              case Many(_) =>
                hasSeveral(hasRel, destinations)
              case _ =>
                Some(WrongRelationshipTarget(entityType, name, rel.relType, rel.targetMultiplicity, Has, "Many", location))
            }
          case _ =>
            Some(WrongRelationshipTarget(entityType, name, rel.relType, rel.targetMultiplicity, Has, "Many", location))
        }
      case None =>
        Some(RelationshipNotDefined(entityType, name, location))
    }
  }

  def hasOneOrMore(name: String, destination: ObjectVal, others: ObjectVal*): Option[DataRuntimeError] = {
    hasOneOrMore(name, destination, others.toList)
  }

  /**
   * The signature guarantees at least one target; destination is prepended so it takes index 0.
   */
  def hasOneOrMore(name: String, destination: ObjectVal, others: List[ObjectVal]): Option[DataRuntimeError] = {
    entityType.getDirectRelationship(name) match {
      case Some(rel) =>
        rel match {
          case hasRel:DirectHasRelationshipType =>
            hasRel.targetMultiplicity match {
              case OneOrMore(_) =>
                hasSeveral(hasRel, destination :: others)
              case _ =>
                Some(WrongRelationshipTarget(entityType, name, rel.relType, rel.targetMultiplicity, Has, "OneOrMore", location))
            }
          case _ =>
            Some(WrongRelationshipTarget(entityType, name, rel.relType, rel.targetMultiplicity, Has, "OneOrMore", location))
        }
      case None =>
        Some(RelationshipNotDefined(entityType, name, location))
    }
  }

  /**
   * For an entity target type, unowned destinations get their indexed path during the loop and
   * owned ones are gathered; the map is written only when none were owned. Example: owner "r",
   * relationship "items", two unowned destinations give "r.items[0]" and "r.items[1]".
   */
  private def hasSeveral(rel: DirectHasRelationshipType, destinations: List[ObjectVal]): Option[DataRuntimeError]  = {
    if (rel.targetType.isInstanceOf[EntityType]) {
      var ownedBEs: ListBuffer[EntityVal] = null

      val destinationBEs = destinations.asInstanceOf[List[EntityVal]]
      for {
        (dest, index) <- destinationBEs.zipWithIndex
      } {
        if (dest.location != null) {
          if (ownedBEs == null)
            ownedBEs = ListBuffer[EntityVal]()
          ownedBEs.append(dest)
        } else if (location != null)
          EntityVal.assignLocation(dest,s"""${location}${ObjectVal.pathSeparator}${rel.name.toString}[$index]""")
      }
      if (ownedBEs != null)
        Some(TargetObjectsAlreadyOwned(rel.name, ownedBEs.toList, location))
      else {
        hasRelationshipMap.put(rel.name, destinationBEs)
        None
      }
    } else {
      hasRelationshipMap.put(rel.name, destinations)
      None
    }
  }

  /**
   * A used target must already be owned somewhere, i.e. have a location. Its path is not changed,
   * since using does not transfer ownership.
   */
  def usesOne(name: String, destination: ObjectVal): Option[DataRuntimeError] = {
    entityType.getDirectRelationship(name) match {
      case Some(rel) => rel.targetMultiplicity match {
        case One =>
          rel.relType match {
            case Uses =>
              if (destination.location != null) {
                usesRelationshipMap.put(name, destination)
                None
              } else {
                Some(TargetBusinessEntityMustBeOwnedToBeUsed(name, this, destination))
              }
            case _ =>
              Some(WrongRelationshipTarget(entityType, name, rel.relType, rel.targetMultiplicity, Uses, "One", location))
          }
        case _ =>
          Some(WrongRelationshipTarget(entityType, name, rel.relType, rel.targetMultiplicity, Uses, "One", location))
      }
      case None =>
        Some(RelationshipNotDefined(entityType, name, location))
    }
  }

  /**
   * Like usesOne, but stores the Option. None is recorded without any ownership check.
   */
  def usesZeroOrOne(name: String, obe: Option[ObjectVal]): Option[DataRuntimeError] = {
    entityType.getDirectRelationship(name) match {
      case Some(rel) => rel.targetMultiplicity match {
        case ZeroOrOne =>
          rel.relType match {
            case Uses =>
              obe match {
                case Some(destination) =>
                  if (destination.location != null) {
                    usesRelationshipMap.put(name, obe)
                    None
                  } else {
                    Some(TargetBusinessEntityMustBeOwnedToBeUsed(name, this, destination))
                  }
                case None =>
                  usesRelationshipMap.put(name, None)
                  None
              }
            case _ =>
              Some(WrongRelationshipTarget(entityType, name, rel.relType, rel.targetMultiplicity, Uses, "ZeroOrOne", location))
          }
        case _ =>
          Some(WrongRelationshipTarget(entityType, name, rel.relType, rel.targetMultiplicity, Uses, "ZeroOrOne", location))
      }
      case None =>
        Some(RelationshipNotDefined(entityType, name, location))
    }  }

  def usesMany(name: String, destinations: ObjectVal*): Option[DataRuntimeError] = {
    usesMany(name, destinations.toList)
  }

  /**
   * Requires a DirectUsesRelationshipType with Many multiplicity before delegating to usesSeveral.
   */
  def usesMany(name: String, destinations: List[ObjectVal]): Option[DataRuntimeError]  = {
    entityType.getDirectRelationship(name) match {
      case Some(rel) =>
        rel match {
          case useRel:DirectUsesRelationshipType =>
            useRel.targetMultiplicity match {
              case Many(_) =>
                usesSeveral(useRel, destinations)
              case _ =>
                Some(WrongRelationshipTarget(entityType, name, rel.relType, rel.targetMultiplicity, Uses, "Many", location))
            }
          case _ =>
            Some(WrongRelationshipTarget(entityType, name, rel.relType, rel.targetMultiplicity, Uses, "Many", location))
        }
      case None =>
        Some(RelationshipNotDefined(entityType, name, location))
    }
  }

  def usesOneOrMore(name: String, destination: ObjectVal, others: ObjectVal*): Option[DataRuntimeError] = {
    usesOneOrMore(name, destination, others.toList)
  }

  /**
   * The first destination is prepended to the others before the shared check.
   */
  def usesOneOrMore(name: String, destination: ObjectVal, others: List[ObjectVal]): Option[DataRuntimeError] = {
    entityType.getDirectRelationship(name) match {
      case Some(rel) =>
        rel match {
          case useRel:DirectUsesRelationshipType =>
            useRel.targetMultiplicity match {
              case OneOrMore(_) =>
                usesSeveral(useRel, destination::others)
              case _ =>
                Some(WrongRelationshipTarget(entityType, name, rel.relType, rel.targetMultiplicity, Uses, "OneOrMore", location))
            }
          case _ =>
            Some(WrongRelationshipTarget(entityType, name, rel.relType, rel.targetMultiplicity, Uses, "OneOrMore", location))
        }
      case None =>
        Some(RelationshipNotDefined(entityType, name, location))
    }
  }

  /**
   * Every unowned destination is reported together, and nothing is stored unless all are owned.
   */
  def usesSeveral(rel: DirectUsesRelationshipType, destinations: List[ObjectVal]): Option[DataRuntimeError] = {
    val notOwned = destinations.filter(dest => dest.location == null)
    if (notOwned.isEmpty) {
      usesRelationshipMap.put(rel.name, destinations)
      None
    } else {
      Some(TargetBusinessObjectsMustBeOwnedToBeUsed(rel.name, this, notOwned))
    }
  }

  /**
   * Only owned relationships are removed here. The removed target keeps the location it had.
   */
  def removeRelationship(relName: String): Option[AnyRef] = {
    hasRelationshipMap.remove(relName)
  }

  /**
   * A name found in the has map hides the same name in the uses map.
   */
  def getRelationship(relName: String): Option[AnyRef] = {
    hasRelationshipMap.get(relName).orElse(usesRelationshipMap.get(relName))
  }

  override def allMembers: List[(String, Any)] = {
    hasRelationshipMap.toList ::: usesRelationshipMap.toList ::: attributeMap.toList
  }

  /**
   * Lookup order is relationships, then stored attributes, then derived attributes, so an earlier
   * source hides a later one with the same name.
   */
  override def member(memberName: String)(using interpreter: LuegoInterpreter, src: SystemRuntimeContext): Option[Any] = {
    getRelationship(memberName).orElse(attributeMap.get(memberName)).orElse(derivedValueOpt(memberName))
  }

}

object ObjectVal {
  /**
   * partitionMap splits the results, keeping their order within each side. Example: Right(1),
   * Left(e), Right(2) gives Left(Seq(e)). All Rights give Right with the values in input order,
   * and an empty input gives Right of an empty Seq.
   */
  def foldEithers(eithers: Seq[Either[DataRuntimeError, Any]]): Either[Seq[DataRuntimeError], Seq[Any]] = {
    val (lefts, rights) = eithers.partitionMap(identity)
    if (lefts == Nil) Right(rights) else Left(lefts)
  }

  /**
   * Joins path segments in every location string built here.
   */
  val pathSeparator = "."
}

object EntityVal {

  /**
   * Recursively assigns the given locationString to its ObjectVal argument as well as to any ObjectVals owned
   * by the first argument.
   * @param obj the ObjectVal instance to which the location is to be assigned
   * @param locationString the location string
   */
  def assignLocation(obj: ObjectVal, locationString: String): Unit = {
    // Overwrites the location, then recurses only through owned relationships, with the same
    // suffixes hasOne, hasZeroOrOne and hasSeveral use. Used targets keep their own paths.
    // Example: an entity moved to "r.a" that owns a list "b" of two gives "r.a.b[0]" and
    // "r.a.b[1]".
    obj.location = locationString
    obj match {
      case e:EntityVal =>
        e.hasRelationshipMap.foreach {
          case (k, rel) => rel match {
            case objVal:ObjectVal =>
              assignLocation(objVal, s"""$locationString$pathSeparator$k""")
            // The element type is unchecked because of erasure; an empty Option contributes
            // nothing.
            case objValOpt:Option[ObjectVal @unchecked] =>
              objValOpt.foreach(objVal => assignLocation(objVal, s"""$locationString$pathSeparator$k[0]"""))
            case objVals:List[?] =>
              for {
                (objVal, index) <- objVals.zipWithIndex
              } assignLocation(objVal.asInstanceOf[ObjectVal],s"""$locationString$pathSeparator$k[$index]""")
          }
        }
      case _ =>
    }
  }

  /**
   * The owner must already be placed. The target's type must conform to the declared target type,
   * and the multiplicity must be One. For Has, be.location is set directly rather than through
   * assignLocation, so objects be owns keep the paths they had. Any other relationship kind is
   * stored in the uses map without a location check.
   */
  def addUnaryRelationship(that: EntityVal, name: String, be: ObjectVal): Option[DataRuntimeError] = {
    if (that.location == null) {
      Some(OwnerNotInContainmentTree(that, be))
    } else {
      that.entityType.getDirectRelationship(name) match {
        case Some(rel) =>
          // check that the type of be is compatible with rel.targetType
          if (!LGType.isA(be.objectType, rel.targetType))
            Some(WrongTypeForRelationshipTarget(that.entityType, name, rel.targetType, be.objectType, that.location))
          else {
            rel.targetMultiplicity match {
              case One =>
                rel.relType match {
                  case Has =>
                    // The target must already sit under the owner's path, or not be owned yet. It is
                    // then moved to the owner's path plus the relationship name.
                    if (be.location != null && !be.location.startsWith(that.location))
                      Some(TargetObjectAlreadyOwned(rel.name, be, that.location))
                    else {
                      that.hasRelationshipMap.put(name, be)
                      // Example: owner "r" and name "b" give "r.b", even when be already sat
                      // deeper under "r".
                      be.location = s"""${that.location}${ObjectVal.pathSeparator}$name"""
                      None
                    }
                  case _ =>
                    that.usesRelationshipMap.put(name, be)
                    None
                }
              case _ => Some(WrongMultiplicityForRelationshipTarget(that.entityType, name, rel.targetMultiplicity, "One", that.location))
            }
          }
        case None =>
          Some(RelationshipNotDefined(that.entityType, name, that.location))
      }
    }
  }

  /**
   * Same owner and path rules as addUnaryRelationship for ZeroOrOne, storing the Option itself.
   * None is accepted and recorded for Has.
   */
  def addOptionalRelationship(that: EntityVal, name: String, obe: Option[ObjectVal]): Option[DataRuntimeError] = {
    if (that.location == null) {
      Some(OwnerNotInContainmentTree(that, obe))
    } else {
      that.entityType.getDirectRelationship(name) match {
        case Some(rel) =>
          rel.targetMultiplicity match {
            case ZeroOrOne =>
              rel.relType match {
                case Has =>
                  obe match {
                    case Some(actualBE) =>
                      if (actualBE.location != null && !actualBE.location.startsWith(that.location))
                        Some(TargetObjectAlreadyOwned(rel.name, actualBE, that.location))
                      else {
                        that.hasRelationshipMap.put(name, obe)
                        // Example: owner "r" and name "opt" give "r.opt[0]".
                        actualBE.location = s"""${that.location}${ObjectVal.pathSeparator}$name[0]"""
                        None
                      }
                    case None =>
                      that.hasRelationshipMap.put(name, None)
                      None
                  }
                case _ =>
                 // Non-Has relationships store the Option in the uses map without any ownership
                 // check.
                 that.usesRelationshipMap.put(name, obe)
                 None
              }
            case _ =>
              Some(WrongMultiplicityForRelationshipTarget(that.entityType, name, rel.targetMultiplicity, "ZeroOrOne", that.location))
          }
        case None =>
          Some(RelationshipNotDefined(that.entityType, name, that.location))
      }
    }
  }

  def addOneOrMoreRelationship(that: EntityVal, name: String, oneTarget:ObjectVal, otherTargets: ObjectVal*): Option[DataRuntimeError] = {
    addOneOrMoreRelationship(that, name, oneTarget::otherTargets.toList)
  }

  /**
   * The owner-location check is left to addSeveralRel, which every successful multiplicity match
   * reaches.
   */
  def addOneOrMoreRelationship(that: EntityVal, name: String, destinations:List[ObjectVal]): Option[DataRuntimeError] = {
    that.entityType.getDirectRelationship(name) match {
      case Some(rel) =>
        rel.targetMultiplicity match {
          case OneOrMore(_) => addSeveralRel(that, rel,destinations)
          case _ => Some(WrongMultiplicityForRelationshipTarget(that.entityType, name, rel.targetMultiplicity, "OneOrMore", that.location))
        }
      case None =>
        Some(RelationshipNotDefined(that.entityType, name, that.location))
    }
  }

  def addManyRelationship(that: EntityVal, name: String, destinations:ObjectVal*): Option[DataRuntimeError] = {
    addManyRelationship(that, name, destinations.toList)
  }

  /**
   * Same as addOneOrMoreRelationship but for Many multiplicity, so an empty list is passed
   * through.
   */
  def addManyRelationship(that: EntityVal, name: String, destinations:List[ObjectVal]): Option[DataRuntimeError] = {
    that.entityType.getDirectRelationship(name) match {
      case Some(rel) =>
        rel.targetMultiplicity match {
          case Many(_) => addSeveralRel(that, rel, destinations)
          case _ => Some(WrongMultiplicityForRelationshipTarget(that.entityType, name, rel.targetMultiplicity, "Many", that.location))
        }
      case None =>
        Some(RelationshipNotDefined(that.entityType, name, that.location))
    }
  }

  /**
   * Applies the owner-placement rule shared by the plural add methods, then validates and stores
   * Has targets. Any other relationship kind stores the list in the uses map without checking the
   * targets' locations.
   */
  private def addSeveralRel(that: EntityVal, rel: DirectRelationshipType, destinations: List[ObjectVal]): Option[DataRuntimeError] = {
    if (that.location == null) {
      Some(OwnerNotInContainmentTree(that, destinations))
    } else {
      rel.relType match {
        case Has =>
          var ownedBEs: ListBuffer[ObjectVal] = null

          for {
            dest <- destinations
          } {
            // Each destination must already be under the owner's path, or not be owned yet. Unlike
            // the unary case, paths under the owner are left unchanged.
            if (dest.location != null && !dest.location.startsWith(that.location)) {
              if (ownedBEs == null)
                ownedBEs = ListBuffer[ObjectVal]()
              ownedBEs.append(dest)
            }
          }
          if (ownedBEs != null)
            Some(TargetObjectsAlreadyOwned(rel.name, ownedBEs.toList, that.location))
          else {
            that.hasRelationshipMap.put(rel.name, destinations)
            // A destination not owned yet gets its path under the owner, as in hasSeveral.
            for ((dest, index) <- destinations.zipWithIndex if dest.location == null)
              assignLocation(dest, s"""${that.location}${ObjectVal.pathSeparator}${rel.name}[$index]""")
            None
          }
        case _ =>
          that.usesRelationshipMap.put(rel.name, destinations)
          None
      }
    }
  }

  /**
   * Root entities are the only ones given a location without an owner, and they start each
   * containment path.
   */
  def newRootEntity(id: String, entityType: EntityType): EntityVal = {
    val root = new EntityVal(entityType)
    root.location = id
    root
  }

  def apply(entityType: EntityType): EntityVal =
    new EntityVal(entityType)

  /**
   * Different object types give Known(false) at once. When both objects hold every declared
   * attribute, the attribute maps are compared by value. Otherwise no values are compared, and the
   * missing attributes of the incomplete side or sides come back as a MissingGroup. Example: a
   * type with attributes a and b, x holding both and y only a, gives one MissingElt for y's b.
   */
  def shallowEq(x:ObjectVal, y:ObjectVal): Result[Boolean] = {
    if (x.objectType != y.objectType) {
      Known(false)
    }  else {
      // Completeness is judged by count, since every stored attribute is a declared one, set
      // having rejected all other names.
      val numDefAttributes = x.objectType.allAttributes.size
      if (x.attributeMap.size == numDefAttributes) {
        if (y.attributeMap.size == numDefAttributes) {
          Known(x.attributeMap == y.attributeMap)
        } else {
          // y may be missing some values.
          val missingAttributes = y.objectType.allAttributes.map(att => (att.name, att.elementType)).toSeq.filterNot(pair => y.attributeMap.contains(pair._1))
          MissingGroup(missingAttributes.map(ma => MissingElt(y.location, y.objectType, ma._1, ma._2, "attribute")))
        }
      } else {
        // x may be missing some values.
        val allAttrs = x.objectType.allAttributes.map(att => (att.name, att.elementType)).toList
        if (y.attributeMap.size == numDefAttributes) {
          val missingAttributes = allAttrs.filterNot(pair => x.attributeMap.contains(pair._1))
          MissingGroup(missingAttributes.map(ma => MissingElt(x.location, x.objectType, ma._1, ma._2, "attribute")))
        } else {
          // both x and y may be missing values.
          val missingAttributesX = allAttrs.filterNot(pair => x.attributeMap.contains(pair._1))
          val obsX = MissingGroup(missingAttributesX.map(ma => MissingElt(x.location, x.objectType, ma._1, ma._2, "attribute")))
          val missingAttributesY = allAttrs.filterNot(pair => y.attributeMap.contains(pair._1))
          val obsY = MissingGroup(missingAttributesY.map(ma => MissingElt(y.location, y.objectType, ma._1, ma._2, "attribute")))
          MissingGroup.merge(obsX, obsY)
        }
      }
    }
  }

  /**
   * Reference identity, unlike shallowEq's comparison by value.
   */
  def referentialEq(x: EntityVal, y: EntityVal): Boolean = {
    x.eq(y)
  }
}

/*
 * Keeps a named registry of user-defined types and registered functions. Each type sits in the
 * ordered `definedTypes` list and also in a name-keyed map for its kind, and every add, new and
 * remove method updates both together. List getters filter the ordered list by runtime class,
 * while name lookups go to the maps. Functions and their optional documentation are kept in two
 * separate maps keyed by function name.
 */
package luego.types

import scala.collection.mutable
import scala.collection.mutable.ListBuffer

class LuegoPackage(
    val name: String,
    val imports: Seq[String] //List of packages that need to be imported to use this package.
) {
  /**
   * Leaves `functionDocumentations` untouched, so re-registering a name without a doc keeps any
   * doc stored earlier for that name.
   */
  def registerFunction(f: LGFunctionDef): Unit = {
    registeredFunctions += (f.name -> f)
  }
  /**
   * Both maps are keyed by `f.name`, so a second registration under the same name replaces the
   * earlier function and doc.
   */
  def registerFunction(f: LGFunctionDef, doc: String): Unit = {
    registeredFunctions += (f.name -> f)
    functionDocumentations += (f.name -> doc)
  }

  def getRegisteredFunction(funId: String) = registeredFunctions.get(funId)
  /**
   * Comes from a HashMap, so the order of the returned list is not the order of registration.
   */
  def getRegisteredFunctions            = registeredFunctions.values.toList
  def getFunctionDoc(funId: String)  = functionDocumentations.get(funId)

  override def toString: String = name

  /**
   * Ordered list of every defined type, in insertion order. The list-based getters read it, and it
   * must stay in step with the per-kind maps below.
   */
  val definedTypes            = ListBuffer[DefinedTypeC]()
  val entityTypeMap           = mutable.HashMap.empty[String, EntityType]
  val structTypeMap           = mutable.HashMap.empty[String, StructType]
  val enumeratedTypeMap       = mutable.HashMap.empty[String, StringEnumType]
  val wrapperTypeMap          = mutable.HashMap.empty[String, WrapperType]
  val constrainedNumTypeMap   = mutable.HashMap.empty[String, ConstrainedNumType]
  val constrainedTextTypeMap  = mutable.HashMap.empty[String, ConstrainedTextType]
  val registeredFunctions     = mutable.HashMap.empty[String, LGFunctionDef]
  val functionDocumentations  = mutable.HashMap.empty[String, String]

  def getDefinedTypeNames: List[String] = definedTypes.map(_.name).toList
  def getDefinedTypes: List[DefinedTypeC]    = definedTypes.toList

  def getSimpleDefinedTypeNames: List[String] = getSimpleDefinedTypes.map(_.name)
  /**
   * Drops every `ObjType`, and since `getObjectType` returns entity and struct types as `ObjType`,
   * both kinds are excluded here.
   */
  def getSimpleDefinedTypes: List[DefinedTypeC] = definedTypes.filterNot{
    case _:ObjType => true
    case _=> false
  }.toList

  def getObjectTypes: List[ObjType]                            = definedTypes.collect{case objType:ObjType => objType}.toList
  def getEntityTypes: List[EntityType]                         = definedTypes.collect{case beType:EntityType => beType}.toList
  def getStructTypes: List[StructType]                         = definedTypes.collect { case st: StructType => st }.toList
  def getEnumeratedTypes: List[StringEnumType]                 = definedTypes.collect { case et: StringEnumType => et }.toList
  def getWrapperTypes: List[WrapperType]                       = definedTypes.collect { case et: WrapperType => et }.toList
  def getConstrainedNumTypes: List[ConstrainedNumType]         = definedTypes.collect { case cnt: ConstrainedNumType => cnt }.toList
  def getConstrainedTextTypes: List[ConstrainedTextType]       = definedTypes.collect { case cnt: ConstrainedTextType => cnt }.toList
  def getEntityType(name: String): Option[EntityType]          = entityTypeMap.get(name)
  def getStructType(name: String): Option[StructType]          = structTypeMap.get(name)
  /**
   * Checks entity types before struct types, so if both maps hold the same name, the entity type
   * wins.
   */
  def getObjectType(name: String): Option[ObjType]             = entityTypeMap.get(name) orElse structTypeMap.get(name)
  def getEnumeratedType(name: String): Option[StringEnumType]  = enumeratedTypeMap.get(name)
  def getWrapperType(name: String): Option[WrapperType]        = wrapperTypeMap.get(name)
  def getConstrainedNumType(name: String): Option[ConstrainedNumType]    = constrainedNumTypeMap.get(name)
  def getConstrainedTextType(name: String): Option[ConstrainedTextType]  = constrainedTextTypeMap.get(name)
  /**
   * Searches the maps in a fixed order (entity, struct, enum, constrained text, constrained num,
   * wrapper) and returns the first match, so a name shared across kinds resolves to the earliest
   * kind in that order.
   */
  def getDefinedType(name: String): Option[DefinedTypeC] = (entityTypeMap.get(name)
    orElse structTypeMap.get(name)
    orElse enumeratedTypeMap.get(name)
    orElse constrainedTextTypeMap.get(name)
    orElse constrainedNumTypeMap.get(name)
    orElse wrapperTypeMap.get(name))
  def getType(name: String): Option[LGType] = getDefinedType(name)

  /**
   * A concrete type yields just itself. An abstract one yields every non-abstract entity type in
   * this package that `LGType.isA` relates to it, and the abstract type itself is filtered out
   * because it is abstract.
   */
  def concreteSubTypes(bet: EntityType): List[EntityType] = {
    if (!bet.isAbstract)
      List(bet)
    else
      // Ignoring the bet is a bet isA bet false positives.
      getEntityTypes.filter(st => LGType.isA(st, bet) && !st.isAbstract)
  }

  /**
   * Unlike `newEntityType`, this does no duplicate check: a repeated `eName` replaces the map
   * entry, while `definedTypes` holds both objects.
   */
  def addEntityType(beType: EntityType): Unit = {
    definedTypes.append(beType)
    entityTypeMap.put(beType.eName, beType)
  }
  def removeEntityType(bet: EntityType): Unit = {
    // `subtractOne` removes only the first element equal to `bet`.
    definedTypes.subtractOne(bet)
    entityTypeMap.remove(bet.eName)
  }

  def addStructType(sType:StructType): Unit = {
    definedTypes.append(sType)
    structTypeMap.put(sType.sName,sType)
  }

  def removeStructType(sType:StructType): Unit = {
    definedTypes.subtractOne(sType)
    structTypeMap.remove(sType.sName)
  }

  /**
   * Builds the struct with this package as its owner, then registers it under `sName` in both the
   * list and the map.
   */
  def newStructType(sName: String): StructType = {
    val structType = StructType(this, sName)
    definedTypes.append(structType)
    structTypeMap.put(sName,structType)
    structType
  }

  def newEntityType(betName: String, optionalParent: Option[EntityType] = None): EntityType = {
    // This is the only creator that rejects a name already in `entityTypeMap`; it throws
    // IllegalArgumentException before anything is added.
    require(!entityTypeMap.contains(betName), s"Cannot add entity type $betName. A type with the same name already exists")
    val bet = EntityType(this, betName, optionalParent)
    definedTypes.append(bet)
    entityTypeMap.put(betName, bet)
    bet
  }

  def addEnumType(enumType:StringEnumType): Unit = {
    definedTypes.append(enumType)
    enumeratedTypeMap.put(enumType.enumName, enumType)
  }

  def removeEnumType(enumType:StringEnumType): Unit = {
    definedTypes.subtractOne(enumType)
    enumeratedTypeMap.remove(enumType.enumName)
  }

  def removeWrapperType(wType:WrapperType): Unit = {
    definedTypes.subtractOne(wType)
    wrapperTypeMap.remove(wType.name)
  }

  /**
   * The varargs are copied into an array, so `newEnumType("Color", "Red", "Blue")` matches the
   * Array overload.
   */
  def newEnumType(enumName: String, values: String*): StringEnumType = {
    val enumType = StringEnumType(this, enumName, values.toArray)
    definedTypes.append(enumType)
    enumeratedTypeMap.put(enumType.enumName, enumType)
    enumType
  }

  def newEnumType(enumName: String, values: Array[String]): StringEnumType = {
    val enumType = StringEnumType(this, enumName, values)
    definedTypes.append(enumType)
    enumeratedTypeMap.put(enumType.enumName, enumType)
    enumType
  }

  def newOrderedEnumType(enumName:String, values: String*): StringEnumType = {
    // Stored in `enumeratedTypeMap` next to plain enums, so `getEnumeratedType` and
    // `getEnumeratedTypes` also return ordered enums.
    val enumType = OrderedEnumType(this, enumName, ordered = true, values.toArray)
    definedTypes.append(enumType)
    enumeratedTypeMap.put(enumType.enumName, enumType)
    enumType
  }

  def newOrderedEnumType(enumName:String, values: Array[String]): StringEnumType = {
    val enumType = OrderedEnumType(this, enumName, ordered = true, values)
    definedTypes.append(enumType)
    enumeratedTypeMap.put(enumType.enumName, enumType)
    enumType
  }

  /**
   * Each `None` option leaves that limit out; the options are passed on unchanged to
   * `ConstrainedTextType`.
   */
  def newConstrainedTextType(name:String,minLengthOpt:Option[Int], maxLengthOpt:Option[Int],regexOpt:Option[String]): ConstrainedTextType = {
    val textType = ConstrainedTextType(this,name,minLengthOpt,maxLengthOpt,regexOpt)
    definedTypes.append(textType)
    constrainedTextTypeMap.put(textType.cttName,textType)
    textType
  }

  /**
   * The type is filed under `cntName` taken from the built object, not under the `name` argument
   * directly.
   */
  def newConstrainedNumType(name:String,underlying:NumericExt,minOpt:Option[NumBound],maxOpt:Option[NumBound],stepOpt:Option[BigDecimal]): ConstrainedNumType = {
    val numType = ConstrainedNumType(this,name,underlying,minOpt,maxOpt,stepOpt)
    definedTypes.append(numType)
    constrainedNumTypeMap.put(numType.cntName,numType)
    numType
  }

  /**
   * Keyed by `wtName`, with no duplicate check, like the other add methods.
   */
  def addWrapperType(wrapperType:WrapperType): Unit = {
    definedTypes.append(wrapperType)
    wrapperTypeMap.put(wrapperType.wtName,wrapperType)
  }
}

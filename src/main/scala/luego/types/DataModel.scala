/*
 * Keeps a registry of type packages and resolves type names written as text against it. Packages
 * are held twice: in a list that fixes iteration order for the aggregate queries, and in a map
 * keyed by package name for lookups. The add and remove methods update both. getTypeByName parses
 * wrapper, dictionary, tuple and function syntax recursively, sends dotted names to the fully
 * qualified lookups, and maps bare names to built-in types.
 */
package luego.types

import scala.collection.mutable
import scala.collection.mutable.ListBuffer

class DataModel {
  /**
   * Package order here is registration order; the aggregate queries below return results in this
   * order.
   */
  val typePackageList: ListBuffer[LuegoPackage] = ListBuffer[LuegoPackage]()
  /**
   * One entry per package name, so a later package with the same name replaces the earlier entry.
   */
  val typePackageMap: mutable.HashMap[String, LuegoPackage] = mutable.HashMap[String, LuegoPackage]()
  val primitiveTypes: List[LGType] = BasicTypeC.allBasicTypes

  /**
   * Checks for no duplicates: a second package with the same name is still appended to the list,
   * and only the last one stays in the map.
   */
  def newTypePackage(tpName: String): LuegoPackage = {
    val tp = new LuegoPackage(tpName, Nil)
    typePackageMap += (tp.name -> tp)
    typePackageList.append(tp)
    tp
  }

  def addTypePackage(tp: LuegoPackage): Boolean = {
    // Duplicates are detected by list membership, not by name, so a different package sharing a
    // name is accepted and takes over the map entry.
    if (!typePackageList.contains(tp)) {
      typePackageMap += (tp.name -> tp)
      typePackageList.append(tp)
      true
    } else {
      println(s"TypePackage ${tp.name} is already in BEM and cannot be added again!!")
      false
    }
  }

  def removeTypePackage(tp: LuegoPackage): Boolean = {
    if (typePackageList.contains(tp)) {
      typePackageList -= tp
      // The map entry is dropped only if it still points to this package, so removing a package
      // whose name was taken over leaves the newer entry in place.
      if (typePackageMap.get(tp.name).contains(tp)) typePackageMap.remove(tp.name)
      true
    } else {
      println(s"TypePackage ${tp.name} is not in BEM and therefore cannot be removed.")
      false
    }
  }

  def getTypePackage(pName: String): Option[LuegoPackage] = {
    typePackageMap.get(pName)
  }

  def getDefinedTypeNames: List[String] = {
    // Built-in type names come first, then each package's names in list order.
    primitiveTypes.map(c => c.name) ++ typePackageList.flatMap(tp => tp.getDefinedTypeNames)
  }

  def getSimpleDefinedTypeNames:List[String] = {
    primitiveTypes.map(c => c.name) ++ typePackageList.flatMap(tp => tp.getSimpleDefinedTypeNames)
  }

  def getBusinessEntityTypes: List[EntityType] = {
    typePackageList.flatMap(tp => tp.getEntityTypes).toList
  }

  def getEnumeratedTypes: List[StringEnumType] = {
    typePackageList.flatMap(tp => tp.getEnumeratedTypes).toList
  }

  def getConcreteSubTypes(bet: EntityType): List[EntityType] = {
    // A concrete type is its own only concrete subtype; only abstract types are searched across
    // all packages.
    if (!bet.isAbstract) List(bet)
    else typePackageList.flatMap(tp => tp.concreteSubTypes(bet)).toList
  }

  def getObjectValueTypeByFQN(fullyQualifiedName: String): Option[ObjType] = {
    // Entity types win over struct types when both exist under the same name.
    getEntityTypeByFQN(fullyQualifiedName).orElse(
      getStructTypeByFQN(fullyQualifiedName)
    )
  }

  /** The index of the ')' that closes the '(' at index 0: 7 in "((A, B)) => C", 5 in "(A, B) => (C, D)". */
  private def closingParenIndex(typeName: String): Int = {
    var depth = 0
    var i = 0
    // The i == 0 test lets the first pass run while depth is still 0; the scan then stops at the
    // first point where depth returns to 0. The parentheses must balance, or indexing runs past
    // the end of the string.
    while (i == 0 || depth > 0) {
      if (typeName(i) == '(') depth += 1 else if (typeName(i) == ')') depth -= 1
      i += 1
    }
    // i has already moved past the closing ')', so step back one.
    i - 1
  }

  def getTypeByName(typeName: String): Option[LGType] = {
    if (typeName.startsWith("List[") && typeName.endsWith("]")) {
      // Takes the text between the first '[' and the last ']', so nesting recurses:
      // "List[Option[Text]]" yields "Option[Text]", giving SeqType(OptionType(TextType)). An
      // unknown inner name gives None for the whole.
      val remaining = typeName.substring(typeName.indexOf("[") + 1, typeName.lastIndexOf("]"))
      getTypeByName(remaining).map(SeqType(_))
    } else if (typeName.startsWith("NEList[") && typeName.endsWith("]")) {
      val remaining = typeName.substring(typeName.indexOf("[") + 1, typeName.lastIndexOf("]"))
      getTypeByName(remaining).map(NESeqType(_))
    } else if (typeName.startsWith("Option[") && typeName.endsWith("]")) {
      val remaining = typeName.substring(typeName.indexOf("[") + 1, typeName.lastIndexOf("]"))
      getTypeByName(remaining).map(OptionType(_))
    } else if (typeName.startsWith("Set[") && typeName.endsWith("]")) {
      val remaining = typeName.substring(typeName.indexOf("[") + 1, typeName.lastIndexOf("]"))
      getTypeByName(remaining).map(SetType(_))
    } else if (typeName.startsWith("NESet[") && typeName.endsWith("]")) {
      val remaining = typeName.substring(typeName.indexOf("[") + 1, typeName.lastIndexOf("]"))
      getTypeByName(remaining).map(NESetType(_))
    } else if (typeName.startsWith("Dict[") && typeName.endsWith("]")) {
      val remaining = typeName.substring(typeName.indexOf("[") + 1, typeName.lastIndexOf("]"))
      val elements = LGType.topLevelParts(remaining)
      // Unlike the wrappers above, each element lookup uses .get, so an unknown element name
      // throws NoSuchElementException instead of returning None. Only the first two parts are used
      // as key and value.
      val elemTypes = elements.toSeq.map(s => s.trim).map(s => getTypeByName(s).get)
      Some(DictType(elemTypes.head, elemTypes(1)))
    } else if (typeName.startsWith("(") && !typeName.substring(closingParenIndex(typeName)).contains("=>")) {
      // Tuple
      val remaining = typeName.substring(typeName.indexOf("(") + 1, typeName.lastIndexOf(")"))
      // The text between the first '(' and the last ')' is split into elements; "(A, B)" gives
      // TupleType(A, B). Element lookups use .get, as in the dictionary case.
      val elements = LGType.topLevelParts(remaining)
      val elemTypes = elements.toSeq.map(s => s.trim).map(s => getTypeByName(s).get)
      Some(TupleType(elemTypes.head, elemTypes.tail: _*))
    } else if (typeName.startsWith("(") && typeName.contains("=>")) {
      // Function type
      val closeParenIndex = closingParenIndex(typeName)
      // The parameter list sits between the leading '(' and its matching ')'. For "((A, B)) => C"
      // this is "(A, B)".
      val paramsString = typeName.substring(1, closeParenIndex)
      // Skips the five characters ") => ", so the arrow must be written with exactly one space on
      // each side. In "(A, B) => C" the ')' is at 5 and the return type starts at 10, giving "C".
      val returnTypeString = typeName.substring(closeParenIndex + 5, typeName.length)
      val returnType = getTypeByName(returnTypeString).get
      if (paramsString.isEmpty) {
        // no parameter: "() => Text"
        Some(FunctionType(Nil, returnType))
      } else if (!paramsString.contains(",")) {
        // only one parameter
        val paramType = getTypeByName(paramsString).get
        // A single parameter can be a tuple, for example "((A, B)) => C" gives one parameter of
        // type (A, B).
        Some(FunctionType(List(paramType), returnType))
      } else {
        // more than one parameter
        val params = LGType.topLevelParts(paramsString)
        // Any comma sends the parameters here, including a comma nested in a single parameter such
        // as "(List[(A, B)]) => C"; LGType.topLevelParts decides the split.
        val paramsTypes = params.toList.map(s => s.trim).map(s => getTypeByName(s).get)
        Some(FunctionType(paramsTypes, returnType))
      }
    } else if (typeName.contains('.')) {
      // Defined type
      getDefinedTypeByFQN(typeName)
    } else {
      // Bare names resolve only to these built-in types. Any other name prints a message and
      // returns None.
      typeName match {
        case "Any" => Some(AnyType)
        case "Boolean" => Some(BooleanType)
        case "BigDecimal" => Some(BigDecimalType)
        case "BigInteger" => Some(BigIntType)
        case "DateTime" => Some(LocalDateTimeType)
        case "Date" => Some(LocalDateType)
        case "Integer" => Some(IntType)
        case "Long" => Some(LongType)
        case "Nothing" => Some(NothingType)
        case "Number" => Some(DoubleType)
        case "Text" => Some(TextType)
        case "Unit" => Some(UnitType)
        case _ => {
          println(s"Could not find type '$typeName'")
          None
        }
      }
    }
  }

  def getDefinedTypeByFQN(fullyQualifiedName: String): Option[DefinedTypeC] = {
    // Names without a dot have no package part and so can never match.
    if (!fullyQualifiedName.contains(".")) return None
    // The split is at the last dot: "a.b.Customer" looks up package "a.b" and then the simple name
    // "Customer" within it. The same split is used by each FQN lookup below.
    val lastDotIndex: Int = fullyQualifiedName.lastIndexOf(".")
    val packageName: String = fullyQualifiedName.substring(0, lastDotIndex)
    getTypePackage(packageName).flatMap(tp => tp.getDefinedType(fullyQualifiedName.substring(lastDotIndex + 1)))
  }

  def getStructTypeByFQN(fullyQualifiedName: String): Option[StructType] = {
    if (!fullyQualifiedName.contains(".")) return None
    val lastDotIndex: Int = fullyQualifiedName.lastIndexOf(".")
    val packageName: String = fullyQualifiedName.substring(0, lastDotIndex)
    getTypePackage(packageName).flatMap(tp => tp.getStructType(fullyQualifiedName.substring(lastDotIndex + 1)))
  }

  def getEntityTypeByFQN(fullyQualifiedName: String): Option[EntityType] = {
    if (!fullyQualifiedName.contains(".")) return None
    val lastDotIndex: Int = fullyQualifiedName.lastIndexOf(".")
    val packageName: String = fullyQualifiedName.substring(0, lastDotIndex)
    getTypePackage(packageName).flatMap(tp => tp.getEntityType(fullyQualifiedName.substring(lastDotIndex + 1)))
  }

  def getEnumeratedTypeByFQN(fullyQualifiedName: String): Option[StringEnumType] = {
    if (!fullyQualifiedName.contains(".")) return None
    val lastDotIndex: Int = fullyQualifiedName.lastIndexOf(".")
    val packageName: String = fullyQualifiedName.substring(0, lastDotIndex)
    getTypePackage(packageName).flatMap(tp => tp.getEnumeratedType(fullyQualifiedName.substring(lastDotIndex + 1)))
  }

  def getConstrainedNumTypeByFQN(fullyQualifiedName: String): Option[ConstrainedNumType] = {
    if (!fullyQualifiedName.contains(".")) return None
    val lastDotIndex: Int = fullyQualifiedName.lastIndexOf(".")
    val packageName: String = fullyQualifiedName.substring(0, lastDotIndex)
    getTypePackage(packageName).flatMap(tp => tp.getConstrainedNumType(fullyQualifiedName.substring(lastDotIndex + 1)))
  }

  def getConstrainedTextTypeByFQN(fullyQualifiedName: String): Option[ConstrainedTextType] = {
    if (!fullyQualifiedName.contains(".")) return None
    val lastDotIndex: Int = fullyQualifiedName.lastIndexOf(".")
    val packageName: String = fullyQualifiedName.substring(0, lastDotIndex)
    getTypePackage(packageName).flatMap(tp => tp.getConstrainedTextType(fullyQualifiedName.substring(lastDotIndex + 1)))
  }

  def getFunctionByFQN(fullyQualifiedName: String): Option[LGFunctionDef] = {
    if (!fullyQualifiedName.contains(".")) return None
    val lastDotIndex: Int = fullyQualifiedName.lastIndexOf(".")
    val packageName: String = fullyQualifiedName.substring(0, lastDotIndex)
    getTypePackage(packageName).flatMap(tp => tp.getRegisteredFunction(fullyQualifiedName.substring(lastDotIndex + 1)))
  }
}

object DataModel {
  def apply(tps: Seq[LuegoPackage]): DataModel = {
    val dataModel = new DataModel()
    // Registers the packages in sequence order through addTypePackage. A package already in the
    // list is skipped with a printed message instead of failing the build.
    tps.foreach(tp => dataModel.addTypePackage(tp))
    dataModel
  }
}

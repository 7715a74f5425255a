package luego.types

/**
 * A class that contains the definition of the packages imported by a [[LuegoPackage]].
 * Types and functions defined in any of those packages are then available to the importing package.
 *
 * @param imports a list of `(pkg, s)` pairs, where `pkg` is a [[LuegoPackage]] and `s` is either a well formed name of a class (Entity type or enum type) in `pkg`,
 *                or `*` (in which case all the classes defined in `pkg` are imported)
 *
 */
final case class ImportsDef private (imports: List[(LuegoPackage, String)]) {
  /**
   * For an import of a single name, this returns that imported type whatever simpleName is.
   * distinct drops a type reached through two entries, such as "*" and an explicit name in the
   * same package.
   */
  def getBETBySimpleName(simpleName: String):List[EntityType] = {

    imports.flatMap{ case (lp, s) =>
        if (s == "*")
          lp.getEntityType(simpleName)
        else
          lp.getEntityType(s) //scope resolution
    }.distinct

  }

  /**
   * Retrieves an enumerated type in the packages imported.
   *
   * @param prefName the name of the enumerated type possibly qualified with a prefix (in order to use a class having the same name of another imported class)
   * @return the enumerated types corresponding to `prefName`, or an empty list if none is found
   */
  def getEnumType(prefName: PrefixedName): List[StringEnumType] =
    if (prefName.prefix.nonEmpty) {
      // Only entries whose package name equals the prefix count, so an explicit import of another
      // name in that package yields nothing.
      imports.filter(_._1.name == prefName.prefixString).flatMap { case (lp, s) =>
          if (s == "*")
            lp.getEnumeratedType(prefName.name)
          else if (s == prefName.name)
            lp.getEnumeratedType(s) //scope resolution
          else None
        }
    } else
      imports.flatMap { case (lp, s) =>
        if (s == "*")
          lp.getEnumeratedType(prefName.name)
        else if (s == prefName.name)
          lp.getEnumeratedType(s) //scope resolution
        else None
      }

  /**
   * Unlike getEnumType, an explicit import returns its own enum even when simpleName differs.
   */
  def getEnumTypeBySimpleName(simpleName: String):List[StringEnumType] =
    imports.flatMap{ case (lp, s) =>
        if (s == "*")
          lp.getEnumeratedType(simpleName)
        else
          lp.getEnumeratedType(s) //scope resolution

    }.distinct

  /**
   * Retrieves an entity type in the packages imported.
   *
   * @param prefName the name of the BusinessEntityType possibly qualified with a prefix (in order to use a class having the same name of another imported class)
   * @return the BusinessEntityTypes corresponding to `prefName`, or an empty list if none is found
   */
  def getBET(prefName: PrefixedName): List[EntityType] =
    if (prefName.prefix.nonEmpty) {

      imports.filter(_._1.name == prefName.prefixString).flatMap {
        case (lp, s) =>
          if (s == "*")
            lp.getEntityType(prefName.name)
          else if (s == prefName.name)
            lp.getEntityType(s) //scope resolution
          else None
        case _ => None
        }
    }
    else
      imports.flatMap {
        case (lp, s) =>
          if (s == "*")
            lp.getEntityType(prefName.name)
          else if (s == prefName.name)
            lp.getEntityType(s) //scope resolution
          else None
        case _ => None
      }

  def getFunctionBySimpleName(simpleName: String):List[LGFunctionDef] = {

    imports.flatMap { case (lp, s) =>
        if (s == "*")
          lp.getRegisteredFunction(simpleName)
        else
          lp.getRegisteredFunction(s) //scope resolution
    }.distinct
  }

  //todo it returns a list, make it return an Option and do conflict resolution
  def getFunction(prefName: PrefixedName): List[LGFunctionDef] =

    if (prefName.prefix.nonEmpty) {

      imports.filter(_._1.name == prefName.prefixString).flatMap {
        case (lp, s) =>
          if (s == "*")
            lp.getRegisteredFunction(prefName.name)
          else if (s == prefName.name)
            lp.getRegisteredFunction(s) //scope resolution
          else None
        case _ => None
        }
    }
    else
      imports.flatMap {
        case (lp, s) =>
          if (s == "*")
            lp.getRegisteredFunction(prefName.name)
          else if (s == prefName.name)
            lp.getRegisteredFunction(s) //scope resolution
          else None
        case _ => None
      }

  /**
   * Results are not de-duplicated, and constrained text or numeric types are never returned.
   */
  def getTypeBySimpleName(simpleName: String): List[LGType] =
    imports.flatMap { case (lp, s) =>
      if (s == "*")
        lp.getObjectType(simpleName).orElse(lp.getEnumeratedType(simpleName))
      else
        lp.getObjectType(s).orElse(lp.getEnumeratedType(s)) //scope resolution
    }

  def getType(tn: TypeName): Seq[LGType] = {
    tn match {
      case SimpleTypeRef(pname) =>
        getType(pname)
      case CollectionTypeRef(coll, typeName) =>

        val targetTypes = getType(typeName)
        // Only these five collection names are handled; any other throws a MatchError.
        coll match {
          case "NEList" => targetTypes.map{ NESeqType(_) }
          case "Option" => targetTypes.map{ OptionType(_) }
          case "Set" => targetTypes.map{ SetType(_) }
          case "List" => targetTypes.map{ SeqType(_) }
          case "NESet" => targetTypes.map{ NESetType(_) }
        }
      case dtr: DictionaryTypeRef =>
        val keyTypes = getType(dtr.keyType)
        val valueTypes = getType(dtr.valueType)
        // Every key candidate is paired with every value candidate: 2 keys and 3 values give 6
        // DictTypes, and an empty side gives none.
        for {
          keyType <- keyTypes
          valueType <- valueTypes
        } yield DictType(keyType, valueType)
      case ftr: FunctionTypeRef =>
        ???
      case ttn: TupleTypeRef =>
        val typesSeq = ttn.types.map{ getType(_) }

        // One tuple is built per combination: candidates [[A, B], [C]] give (A, C) and (B, C). An
        // element with no candidate empties the whole result.
        generateCombinations(typesSeq).map{ comb => TupleType(comb) }
    }
  }

  // Cartesian product of the given sequences
  private def generateCombinations[T](x: Seq[Seq[T]]): Seq[Seq[T]] = x match {
    // An empty input yields one empty combination, so a tuple with no elements still produces one
    // TupleType.
    case Seq() => Seq(Seq())
    case h +: t =>
      for {
      i <- h
      comb <- generateCombinations(x.tail)
    } yield i +: comb
  }

  def getType(prefName: PrefixedName):List[LGType] = {

      if (prefName.prefix.nonEmpty)
        // find uses only the first entry for the prefixed package, and the import's name filter is
        // ignored. The orElse chain returns at most one type, in the order object, enum,
        // constrained text, constrained num.
        imports.find{ case (lp, _) => lp.name == prefName.prefixString } match {
          case Some((pack, _)) => pack.getObjectType(prefName.name).orElse(pack.getEnumeratedType(prefName.name)).orElse(pack.getConstrainedTextType(prefName.name)).orElse(pack.getConstrainedNumType(prefName.name)).toList //BE, Enum or constrained type
          case None => Nil //Can a type reference be qualified with a package? < TODO
        }
      else
      //Basic types cannot be imported, nor redefined, so we check them before the others
      //todo validate a constrainednumtype name
      (LGType.string2BasicType(prefName.name)) match {
        case Some(simpleType) => List(simpleType)
        case None =>
          // distinct matters because the List-based apply keeps duplicate pairs.
          imports.distinct.flatMap { case (lp, s) =>
          if (s == "*")
              lp.getObjectType(prefName.name).orElse(lp.getEnumeratedType(prefName.name)).orElse(lp.getConstrainedTextType(prefName.name)).orElse(lp.getConstrainedNumType(prefName.name))
          else if (s == prefName.name)
              lp.getObjectType(s).orElse(lp.getEnumeratedType(s)).orElse(lp.getConstrainedTextType(s)).orElse(lp.getConstrainedNumType(prefName.name)) //scope resolution
          else Nil
          }
      }
  }

}

object ImportsDef {
  def apply(imports: List[(LuegoPackage, String)]): ImportsDef = new ImportsDef(imports)

  /**
   * The varargs form removes duplicate pairs; the List form above keeps them as given.
   */
  def apply(imports: (LuegoPackage, String)*): ImportsDef = new ImportsDef(imports.toList.distinct)
}

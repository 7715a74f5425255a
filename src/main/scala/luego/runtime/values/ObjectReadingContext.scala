package luego.runtime.values

class ObjectReadingContext {

  // TODO: Update this to allow for generating temporary IDs along with ones that actually come from input
  val dictionary: collection.mutable.HashMap[String, ObjectVal] =
    collection.mutable.HashMap[String, ObjectVal]()
  val usesRelationshipInfo: collection.mutable.ListBuffer[UsesRelationshipInfo] =
    collection.mutable.ListBuffer[UsesRelationshipInfo]()
  /**
   * Keyed by location; a later object with the same location replaces the earlier one.
   */
  def storeObjectVal(objectVal: ObjectVal): Unit =
    require(objectVal.location != null)
    // TODO: Error if ID is not defined or no temporary ID was randomly generated?
    dictionary.put(objectVal.location, objectVal)

  /**
   * References resolve against the dictionary as it stands when this runs.
   */
  def buildUseRelationships(): Unit =
    for use <- usesRelationshipInfo do
      println(s"BUILD USE: ${use.ev}.${use.name}(${use.multiplicity}) = ${use.references}")
      use.multiplicity match
        case luego.types.Members.One =>
          // References missing from the dictionary are skipped without error.
          for ref <- use.references do
            val targetPath = ref
            // TODO: Return an error if the referenced object is not found:
            val target = dictionary.get(targetPath)
            println(s"For unary use relationship ${use.name}, looking up targetPath '${targetPath}' -> $target")
            println(s"Dictionary keys: ${dictionary.keys.mkString(", ")}")
            for t <- target do EntityVal.addUnaryRelationship(use.ev, use.name, t)
        case luego.types.Members.ZeroOrOne =>
          // Only the first reference counts; a missing target or no reference gives None.
          use.references.headOption match
            case Some(ref) =>
              EntityVal.addOptionalRelationship(use.ev, use.name, dictionary.get(ref))
            case None =>
              EntityVal.addOptionalRelationship(use.ev, use.name, None)

        case luego.types.Members.Many(_) =>
          // TODO: Return an error if a referenced object is not found:
          val targetObjects = use.references.flatMap(ref => dictionary.get(ref))
          EntityVal.addManyRelationship(use.ev, use.name, targetObjects)

        case luego.types.Members.OneOrMore(_) =>
          // Fails when no reference is listed, yet unresolved references are still dropped, so
          // targetObjects can be empty.
          require(use.references.nonEmpty)
          val targetObjects = use.references.flatMap(ref => dictionary.get(ref))
          // TODO: Return an error if a referenced object is not found:
          EntityVal.addOneOrMoreRelationship(use.ev, use.name, targetObjects)

}

package luego.enums.conversions

/**
 * Sealed so matches are checked for exhaustiveness, and a new case object flags incomplete
 * matches.
 */
sealed trait DictPartType

/** The key part of a map
  */
case object DictKeys extends DictPartType

/** The value part of a map
  */
case object DictValues extends DictPartType

package luego.enums.conversions

/**
 * Sealed so matches are checked for exhaustiveness, and a new case object flags incomplete
 * matches.
 */
sealed trait CollConversionType

/** Convert to list data structure
  */
case object ConvToList extends CollConversionType

/** Convert to set data structure
  */
case object ConvToSet extends CollConversionType

/** Convert to map data structure
  */
case object ConvToDict extends CollConversionType

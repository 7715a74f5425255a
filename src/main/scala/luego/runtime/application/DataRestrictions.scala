/*
 * Plain case classes describing the values a piece of data may take: listed label/value choices,
 * numeric bounds and step, or text length limits and a regex.
 */
package luego.runtime.application

import luego.types.NumBound

case class LabelValuePair(label: String, value: String)

case class EnumRestrictions(possibleValues: Seq[LabelValuePair])

case class NumericRestrictions(
    minOpt: Option[NumBound],
    maxOpt: Option[NumBound],
    stepOpt: Option[BigDecimal])

case class TextRestrictions(
    minLengthOpt: Option[Int],
    maxLengthOpt: Option[Int],
    regexOpt: Option[String])

/**
 * Every category defaults to None, so DataRestrictions() sets no restriction.
 */
case class DataRestrictions(
    enumeration: Option[EnumRestrictions] = None,
    numeric: Option[NumericRestrictions] = None,
    text: Option[TextRestrictions] = None)

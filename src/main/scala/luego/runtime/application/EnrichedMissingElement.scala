/*
 * Pairs a missing element with display text, question, optional info tooltip, underlying type name
 * and input restrictions.
 */
package luego.runtime.application

import luego.runtime.results._

case class EnrichedMissingElement(me: MissingElt, text: String, question: String, info: Option[String], underlyingType: String, restrictions: Option[DataRestrictions])

/*
 * Formats operation flags as comma-separated "label: value" text and phrases entity and struct
 * types as English noun phrases with an olive-coloured name.
 */
package luego.types

import luego.utils.TextUtils

object TypesHtml {
  def toHTML(aType: LGType): String = ???

  def opsWithinDesc(opsW: OpsWithin): String =
    s"assign: ${opsW.assign}, equality: ${opsW.eq}, order: ${opsW.order}, inherent: ${opsW.inherent}"

  def opsWithUnderlyingDesc(opsWU: OpsWithUnderlying): String =
    s"equality: ${opsWU.eq}, order: ${opsWU.order}, inherent: ${opsWU.inherent}"

  def unaryOpsDesc(un: UnaryOps): String =
    s"underlying: ${un.underlying}, implicit conversion: ${un.implicitConversion}, constructor: ${un.constructor}, conversion to text: ${un.conversionToText}"

  private def getTypeAsHTMLString(ot: ObjType): String = ot match
    
    case aBoe: EntityType =>
      // article placed before the parent type's name
      def betPrefix(followingText: String): String =
        // Abstract entities always get "an abstract ", skipping the vowel check.
        if aBoe.isAbstract then "an abstract "
        else
          // For a concrete entity, the article comes from TextUtils.startsWithVowel applied to the
          // parent name, or to "concept".
          if TextUtils.startsWithVowel(followingText)
          then "an "
          else "a "

      val detailsInParenthesis: String =
        if aBoe.isAbstract then
          // Lists concrete subtype names, e.g. subtypes Car and Truck give " (either Car, Truck)".
          s" (either ${aBoe.concreteSubTypes.map(_.name).mkString(", ")})"
        else ""
      // An entity without a parent is described as a "concept".
      val followingText: String = aBoe.parent.fold(ifEmpty = s"concept")(_.name)
      s"""${
          betPrefix(followingText)
        }<font color="olive">$followingText</font>$detailsInParenthesis"""
    case aStruct: StructType =>
      s"a <font color=\"olive\">concept</font>"
}

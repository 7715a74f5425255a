/*
 * Names two relationship kinds; withNameOpt maps their exact lowercase text, matching toString,
 * back to the object, else None.
 */
package luego
package types
package Members

sealed trait RelationshipEnumType
object RelationshipEnumType:
    def withNameOpt(s:String):Option[RelationshipEnumType] = s match {
        case "has"  => Some(Has)
        case "uses" => Some(Uses)
        case _      => None
    }
case object Has extends RelationshipEnumType:
    override def toString = "has"
case object Uses extends RelationshipEnumType:
    override def toString = "uses"

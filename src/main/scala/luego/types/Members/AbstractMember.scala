/*
 * Defines the members an entity type can carry: direct has/uses relationships, stored attributes
 * and expression-derived members. Each one reports a name, whether it is required, an optional
 * gender and a type computed from its multiplicity. That type wraps the element type as an Option,
 * leaves it plain, or wraps it as a Seq or non-empty Seq.
 */
package luego.types.Members

import luego.runtime.execlogic.Exp
import luego.types._

trait AbstractMember {
  def name: String
  def getType: LGType
  def required: Boolean
  def genderOpt: Option[Gender]
}

sealed trait RelationshipType extends AbstractMember {
  def name: String // relationship name
  def originType: EntityType // source entity in which relationship is defined
  def targetMultiplicity: Multiplicity
  def targetType: ObjType // target entity type
  /**
   * ZeroOrOne wraps the target in OptionType, while One leaves it bare, so a One relationship to T
   * has type T; the arguments of Many and OneOrMore are ignored here.
   */
  override def getType: LGType = targetMultiplicity match {
    case ZeroOrOne => OptionType(targetType)
    case One => targetType
    case Many(_) => SeqType(targetType)
    case OneOrMore(_) => NESeqType(targetType)
  }
}

abstract class DirectRelationshipType extends RelationshipType {
  def relType: RelationshipEnumType
}

/**
 * The Has and Uses classes differ only in the relType they report.
 */
final case class DirectHasRelationshipType(name: String, originType: EntityType, 
      targetMultiplicity: Multiplicity, targetType: ObjType, 
      required: Boolean, genderOpt: Option[Gender] = None) 
    extends DirectRelationshipType {
  override def relType: RelationshipEnumType = Has
}

final case class DirectUsesRelationshipType(name: String, originType: EntityType, 
      targetMultiplicity: Multiplicity, targetType: ObjType, 
      required: Boolean, genderOpt: Option[Gender] = None)
    extends DirectRelationshipType  { 
  override def relType: RelationshipEnumType = Uses
}


final case class NamedAttribute(name: String, elementType: LGType, multiplicity: Multiplicity, required: Boolean, isAbstract: Boolean = false, genderOpt: Option[Gender] = None) 
    extends AbstractMember {
  
  override def toString = name

  def getType: LGType = multiplicity match {
    case One => elementType 
    case ZeroOrOne => OptionType(elementType)
    case OneOrMore(_) => NESeqType(elementType)
    case Many(_) => SeqType(elementType)
  }
  
  /**
   * Delegates to Multiplicity, whereas DerivedMember matches on multiplicity itself: there, One
   * and ZeroOrOne count as single, and OneOrMore and Many as multiple.
   */
  def isMultiple: Boolean = multiplicity.isMultiple

}

case class DerivedMember(name: String, expSource: String, exp: Exp, elementType: LGType, multiplicity: Multiplicity, genderOpt: Option[Gender] = None) extends AbstractMember {
  def getType: LGType = multiplicity match {
    case One => elementType 
    case ZeroOrOne => OptionType(elementType)
    case OneOrMore(_) => NESeqType(elementType)
    case Many(_) => SeqType(elementType)
  }
  
  def isMultiple: Boolean = multiplicity match {
    case One | ZeroOrOne => false
    case OneOrMore(_) | Many(_) => true
  }

  /**
   * Derived members always report not required, and their constructor takes no flag to change
   * this.
   */
  override def required: Boolean = false

}

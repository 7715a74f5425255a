/*
 * Defines the closed set of error values the runtime reports when relationship targets, ownership
 * or attribute values break the declared entity and object types. Each case class carries the
 * offending type, member name and object details as fields. Each one builds its human-readable
 * message only in toString. No state is shared, and the order in which they are created does not
 * matter.
 */
package luego.runtime.results

import luego.runtime.values.{EntityVal, ObjectVal}
import luego.types._
import Members._

/**
 * Because the trait is sealed, every subtype must live in this file, so the compiler can check
 * pattern matches over these errors for exhaustiveness.
 */
sealed trait DataRuntimeError

/**
 * The message names only the relationship and the entity type.
 */
final case class RelationshipNotDefined(bet: EntityType, relName: String, beId: String) extends DataRuntimeError {
  override def toString: String =
    s"Relationship $relName is not defined on type $bet"
}

final case class WrongTypeForRelationshipTarget(bet: EntityType, relName: String, targetType: ObjType, actualType: ObjType, beId: String) extends DataRuntimeError {
  override def toString: String =
    s"Wrong type for relationship target: $bet.$relName must have type $targetType and a $actualType has been passed to object $beId."
}

/**
 * This is the single-target form of the ownership error; the next class covers a list of targets
 * with the same wording in the plural.
 */
final case class TargetBusinessEntityMustBeOwnedToBeUsed(relName: String, userBE: EntityVal, target: ObjectVal) extends DataRuntimeError {
  override def toString: String =
    s"The target of ${userBE.location} $relName must be owned and it is not"
}

final case class TargetBusinessObjectsMustBeOwnedToBeUsed(relName: String, userBE: EntityVal, targets: List[ObjectVal]) extends DataRuntimeError {
  override def toString: String =
    s"The targets of ${userBE.location} $relName must be owned and they are not"
}

/**
 * newContainer is a plain string appended verbatim, so the message shows whatever description the
 * caller passes.
 */
final case class TargetObjectAlreadyOwned(relName: String, ownedObject: ObjectVal, newContainer: String) extends DataRuntimeError {
  override def toString: String =
    s"The object ${ownedObject.location} is already owned and cannot be the target of relationship $relName. Container would become $newContainer"
}

final case class TargetObjectsAlreadyOwned(relName: String, ownedBEs: List[ObjectVal], newContainer: String) extends DataRuntimeError {
  override def toString: String =
    // Locations are joined with a comma and space, so objects at "a" and "b" render as "The
    // objects a, b are already owned…".
    s"The objects ${ownedBEs.map(_.location).mkString(", ")} are already owned and cannot be the target of relationship $relName. Container would become $newContainer"
}

final case class OwnerNotInContainmentTree(owner: EntityVal, toBeOwned: Any) extends DataRuntimeError {
  override def toString: String =
    s"OwnerNotInContainmentTree - owner: ${owner.location} and toBeOwned: ${toBeOwned.toString}"
}

/**
 * expectedMult is a typed Multiplicity while actualMult is free text, so the message shows the
 * declared multiplicity next to the caller's wording.
 */
final case class WrongMultiplicityForRelationshipTarget(
                bet: EntityType,
                relName: String,
                expectedMult: Multiplicity,
                actualMult: String,
                beId: String) extends DataRuntimeError {
  override def toString: String =
    s"Wrong multiplicity for relationship: $bet.$relName has a $expectedMult multiplicity and has been considered to have a $actualMult multiplicity (for object $beId)."
}

/**
 * This is reported when the relationship kind differs as well as the multiplicity, so both
 * expected and actual values appear in the message.
 */
final case class WrongRelationshipTarget(
                bet: EntityType,
                relName: String,
                expectedRelType: RelationshipEnumType,
                expectedMult: Multiplicity,
                actualRelType: RelationshipEnumType,
                actualMult: String,
                beId: String) extends DataRuntimeError {
  override def toString: String =
    s"Wrong relationship target: $bet.$relName is relationship $expectedRelType $expectedMult and has been considered to have a $actualRelType $actualMult (for object $beId)."
}

final case class AttributeNotDefined(bet: ObjType, attrName: String, beId: String) extends DataRuntimeError {
  override def toString: String =
    s"Attribute $attrName is not defined on type $bet"
}

final case class AttributeNullValue(bet: ObjType, attrName: String, beId: String) extends DataRuntimeError {
  override def toString: String =
    s"Attribute $bet.$attrName has been passed a null value on $beId"
}

/**
 * valueType is a caller-supplied label, and value is interpolated with its own toString inside
 * single quotes.
 */
final case class WrongTypeForAttributeValue(bet: ObjType, attrName: String, value: Any, valueType: String, requiredType: LGType) extends DataRuntimeError {
  override def toString: String =
    s"Attribute $bet.$attrName has been passed the $valueType value '$value' instead of expected type $requiredType"
}

final case class WrongTypeForEnumAttributeValue(bet: ObjType, attrName: String, value: Any, valueType: String, requiredType: StringEnumType) extends DataRuntimeError {
  override def toString: String =
    // Each allowed value is quoted and comma-joined, so values A and B render as {'A', 'B'}.
    s"Attribute $bet.$attrName has been passed the $valueType value '$value' instead of one of possible values {${requiredType.values.map(v => s"'$v'").mkString(", ")}} from enumerated type $requiredType"
}

package luego.runtime.values

import luego.types.Members.Multiplicity

/**
  * This is used to return the target references on a 'uses' relationship.
  *
  * @param ev         the entity which 'owns' this 'uses'
  * @param name       the name of this uses
  * @param multiplicity the multiplicity of the 'uses'
  * @param references list of references to entities that are used by this 'uses'
  */
case class UsesRelationshipInfo(ev: EntityVal, name: String, multiplicity: Multiplicity, references: List[String])

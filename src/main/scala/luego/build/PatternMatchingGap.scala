/*
 * Semantic error for a pattern match expression that leaves some entity types uncovered.
 */
package luego.build

import luego.build.parsing.LuegoAst.PatternMatchExp
import luego.types.EntityType

final case class PatternMatchingGap(exp: PatternMatchExp, entitiesNotCovered: List[EntityType]) extends ExpSemanticError {
  override def toString =
    // With an empty list, nothing follows the colon except the position suffix.
    s"Pattern matching expression has gaps, it does not cover the following types: ${entitiesNotCovered.mkString(", ")}" + positionSuffix(
      exp
    )
}

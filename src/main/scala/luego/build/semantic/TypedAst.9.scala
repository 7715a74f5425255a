package luego
package build
package semantic

import luego.types._

object TypedAst {

  /**
   * Sealed, so every node type must be declared in this file and matches over Exp can be checked
   * for exhaustiveness.
   */
  sealed trait Exp {
    def typeInfo: LGType
    /**
     * None of the nodes here override this, so each of them reports no warning.
     */
    def warningOpt: Option[Warning] = None
  }

  /**
   * The result type is the input collection type, unchanged.
   */
  case class Filter(collType: CollectionTypeC, coll: Exp, varId: String, actualType: Option[LGType], e: Exp) extends Exp {
    override def typeInfo: LGType = collType
  }

  case class TakeDropWhile(collType: CollectionTypeC,
                           coll: Exp,
                           varId: String,
                           actualType: Option[LGType],
                           e: Exp,
                           isTake: Boolean) extends Exp {
    /**
     * One node covers both forms, told apart by isTake. The result type is the input collection
     * type either way.
     */
    override def typeInfo: LGType = collType
  }

  case class FilterDict(dictType: DictType,
                        coll: Exp,
                        varId1: String,
                        actualType1: Option[LGType],
                        varId2: String,
                        actualType2: Option[LGType],
                        e: Exp) extends Exp {
    override def typeInfo: LGType = dictType
  }

  /**
   * In these nodes typeInfo is a constructor field that implements the abstract member, so the
   * builder supplies the result type; it is not derived from coll.
   */
  case class GroupBy(typeInfo: LGType, coll: Exp, varId: String, varType: LGType, e: Exp) extends Exp
  case class Partition(typeInfo: LGType, coll: Exp, varId: String, varType: LGType, e: Exp) extends Exp
  case class Reduce(typeInfo: LGType,
                    coll: Exp,
                    varId1: String,
                    varType1: LGType,
                    varId2: String,
                    varType2: LGType,
                    e: Exp) extends Exp

  case class ReduceOpt(typeInfo: LGType,
                       coll: Exp,
                       varId1: String,
                       varType1: LGType,
                       varId2: String,
                       varType2: LGType,
                       e: Exp) extends Exp

  case class SortWith(typeInfo: LGType,
                      coll: Exp,
                      varId1: String,
                      varType1: LGType,
                      varId2: String,
                      varType2: LGType,
                      e: Exp) extends Exp

  // Predicates over a collection always evaluate to a boolean
  sealed abstract class CollPredicatesExp extends Exp {
    override def typeInfo: LGType = BooleanType
  }

  case class Exists(coll: Exp, varId: String, varType: LGType, e: Exp) extends CollPredicatesExp
  case class ForAll(coll: Exp, varId: String, varType: LGType, e: Exp) extends CollPredicatesExp

}

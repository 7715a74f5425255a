package luego.build.semantic

import luego.types._

object TypedAst {
  sealed trait Exp { def typeInfo : LGType
                     /**
                      * Defaults to None; among these nodes only PatternMatchingExp carries a
                      * warning.
                      */
                     def warningOpt : Option[Warning] = None }

  case class Count(coll: Exp, varId: String, varType: LGType, e: Exp) extends Exp {
    /**
     * Always IntType, whatever varType or the type of e.
     */
    override def typeInfo : LGType = IntType
  }
  case class Find(typeInfo : LGType, coll: Exp, varId: String, targetType: Option[LGType], e: Exp) extends Exp
  case class Fold(typeInfo : LGType, coll: Exp, z: Exp, varId1: String, varType1: LGType, varId2: String, varType2: LGType, e: Exp) extends Exp
  case class ScanLeft(typeInfo : LGType, coll: Exp, z: Exp, varId1: String, varType1: LGType, varId2: String, varType2: LGType, e: Exp) extends Exp
  /**
   * Binds one variable, unlike Fold and ScanLeft, which bind two.
   */
  case class FoldAnOption(typeInfo : LGType, coll: Exp, z: Exp, varId1: String, varType1: LGType, e: Exp) extends Exp
  case class ObjectCons(objectType: ObjType, members: Seq[MemberExp], objectId: Option[String] ) extends Exp {
    /**
     * The type comes from objectType alone, so the members never change it.
     */
    override def typeInfo : LGType = objectType
  }
  case class MemberExp(typeInfo : LGType, name: String, value: Exp) extends Exp

  // Pattern Matching
  case class PatternMatchingExp(typeInfo: LGType, dependsOnExp: Exp, cases: List[AbstractCaseTypeExp], override val warningOpt: Option[Warning]) extends Exp
  abstract class AbstractCaseTypeExp extends Exp
  case class CaseSomeExp(typeInfo: LGType, varName: String, e: Exp, whereOpt: Option[Exp]) extends AbstractCaseTypeExp
  case class CaseSomeOfTypeExp(typeInfo: LGType, varName: String, et: EntityType, e: Exp, whereOpt: Option[Exp]) extends AbstractCaseTypeExp
  case class CaseLitExp(typeInfo: LGType, litE: Exp, e: Exp) extends AbstractCaseTypeExp

}

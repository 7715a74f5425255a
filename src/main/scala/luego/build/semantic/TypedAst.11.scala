package luego.build.semantic

import luego.types.{CollectionTypeC, EntityType, LGType, NothingType, TupleType}
import luego.types.LGType.*

object TypedAst {

  /**
   * Sealed, so every Exp subtype must be declared in this file and matches on Exp can be checked
   * for exhaustiveness.
   */
  sealed trait Exp {
    def typeInfo: LGType
    /**
     * No expression in this file overrides this, so all of them report no warning.
     */
    def warningOpt: Option[Warning] = None
  }

  // ----------------------------------------------------------
  // EXPRESSIONS

  abstract class AbstractCaseTypeExp extends Exp
  case class CaseTypeExp(
    typeInfo: LGType,
    varName: String,
    et: EntityType,
    e: Exp,
    whereOpt: Option[Exp]
  ) extends AbstractCaseTypeExp
  case class CaseNoTypeExp(
    typeInfo: LGType,
    varName: String,
    e: Exp,
    whereOpt: Option[Exp]
  ) extends AbstractCaseTypeExp

  case class CollectExp(typeInfo: LGType, elements: List[YieldElementWhen]) extends Exp
  case class YieldElementWhen(typeInfo: LGType, tCondition: Exp, tValue: Exp) extends Exp

  case class Bindings(typeInfo: LGType, bindings: List[Binding]) extends Exp
  case class ForComprehensionExp(typeInfo: LGType, bindings: List[Binding], e: Exp) extends Exp
  // Without an explicit element type the collection type is used as is
  case class Binding(
    collectionType: CollectionTypeC,
    id: String,
    typeOpt: Option[LGType],
    collection: Exp,
    optionalFilter: Option[Exp]
  ) extends Exp {
    override def typeInfo: LGType = typeOpt.fold(collectionType)(tt => mappedType(collectionType, tt))
  }

  case class TupleGenerator(variables: List[(String, LGType)], exp: Exp) extends Exp {
    /**
     * Field names are dropped and types kept in declaration order, so [("a", X), ("b", Y)] gives
     * TupleType(List(X, Y)).
     */
    override def typeInfo: LGType = TupleType(variables.map(_._2))
  }

  case object TripleQuestionMark extends Exp {
    override def typeInfo: LGType = NothingType
  }

  case class RaiseException(message: String, cause: Option[String]) extends Exp {
    override def typeInfo: LGType = NothingType
  }

  // ----------------------------------------------------------
  // Fake expressions; their type is that of the first child

  case class DummyFailedPairExpr(t1: Exp, t2: Exp) extends Exp {
    override def typeInfo: LGType = t1.typeInfo
  }

  /**
   * Only t1 affects the type; t2 and t3 are kept but ignored.
   */
  case class DummyFailedTripletExpr(t1: Exp, t2: Exp, t3: Exp) extends Exp {
    override def typeInfo: LGType = t1.typeInfo
  }

  sealed trait CaseDo

  sealed trait NumExp extends Exp

  sealed trait Statement
}

package luego.build.semantic

import luego.build.parsing.LuegoAst
import luego.runtime.values.EnumVal
import luego.types._

object TypedAst {

  trait Exp {
    def typeInfo: LGType
    /**
     * None unless a node overrides it; no node here does.
     */
    def warningOpt: Option[Warning] = None
  }
  trait BoolExp extends Exp { def typeInfo: LGType = BooleanType }

  case class PresenceCheck(e: Exp, presence: Boolean) extends BoolExp
  case class DictContainsKey(dict: Exp, k: Exp) extends BoolExp

  case class DictLookup(typeInfo: LGType, dict: Exp, k: Exp) extends Exp
  case class FoldExp(typeInfo: LGType, e: Exp, op: LuegoAst.FoldOp, lambdaExpOrFun: Exp) extends Exp
  case class Coalescing(typeInfo: LGType, optExp: Exp, elseExp: Exp) extends Exp
  case class BoolLit(v: Boolean) extends BoolExp
  case class EnumLit(ev: EnumVal) extends Exp {
    override def typeInfo: LGType = ev.enumType
  }
  case class TypeRef(typeInfo: LGType) extends Exp

  /**
   * Sealed, so VarRef and ObjectNav are the only cases a match must cover.
   */
  sealed abstract class ARef extends Exp
  case class VarRef(typeInfo: LGType, id: String) extends ARef
  /**
   * elements must be non-empty, since typeInfo calls last, which throws on an empty list.
   */
  case class ObjectNav(origin: Exp, elements: List[(String, LGType)]) extends ARef {
    override def typeInfo: LGType = elements.last._2 // type of the last navigated element
  }

  case class SizeOf(e: Exp) extends Exp { override def typeInfo: LGType = IntType }
  case class StrLen(e: Exp) extends Exp { override def typeInfo: LGType = IntType }

  /**
   * The result type is the given numType, not the type of e.
   */
  case class Sum(numType: NumericExt, e: Exp) extends Exp { override def typeInfo: LGType = numType }
  case class Prod(numType: NumericExt, e: Exp) extends Exp { override def typeInfo: LGType = numType }

}

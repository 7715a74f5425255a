package luego.build.semantic

import luego.types._
object TypedAst {

  sealed trait Exp{
    def typeInfo:LGType
    def warningOpt:Option[Warning] = None
  }

  case class Identity(
                     typeInfo:LGType,
                     e:Exp
                     ) extends Exp
  case class ApplyDMAsFunctionExpr(
                                    typeInfo:LGType,
                                    dm: DMAsFunction,
                                    passedArgs: List[Exp]
                                  ) extends Exp

  case class ApplyDecisionAsFunctionExpr(
                                          typeInfo:LGType,
                                          fun: DecisionAsFunction,
                                          passedArgs: List[(String, Exp)],
                                          body:luego.runtime.execlogic.Exp
                                        ) extends Exp

  case class ApplyNativeFunctionExpr(
                                      typeInfo:LGType,
                                      funDef: NativeFunctionDef,
                                      passedArgs: List[Exp]
                                    ) extends Exp

  case class ApplyLambdaExpr(
                              typeInfo:LGType,
                              name:String,
                              passedArgs:List[Exp]
                            ) extends Exp

  case class ConditionedValExp(
                              whenCondition:Exp,
                              valueExpr:Exp
                              ) extends Exp {
    /**
     * The result is always optional: a value of type T under a condition gives OptionType(T),
     * since the condition may not hold.
     */
    override def typeInfo:LGType = OptionType(valueExpr.typeInfo)
  }

  /**
    * Constructs an Optional of type typeInfo
    * @param typeInfo
    * @param e
    */
  case class SomeConsExp(typeInfo: LGType, e:Exp) extends Exp

  /**
    * Constructs a None of type Option[Nothing]
    */
  case object NoneExp extends Exp {
    /**
     * Nothing as the element type lets one None object stand for an empty optional of any element
     * type.
     */
    override def typeInfo:LGType = OptionType(NothingType)
  }

  case class CollConsExp(typeInfo: LGType, passedArgs: List[Exp]) extends Exp
  case class TupleConsExp(typeInfo: LGType,  passedArgs: List[Exp]) extends Exp
  case class SetConsExp(typeInfo: LGType,  passedArgs: List[Exp]) extends Exp

  /**
   * The type comes from keyType and elementType, never from the pairs, so an empty dictionary
   * still has a type.
   */
  case class DictConsExp(keyType:LGType, elementType: LGType, passedArgs: List[(Exp, Exp)]) extends Exp {
    override def typeInfo:LGType =DictType(keyType, elementType)
  }

  /**
   * The fields are not range-checked here, so any three Ints are accepted.
   */
  case class DateLit(year: Int, month:Int, day: Int) extends Exp { override def typeInfo: LGType = LocalDateType }
}

/*
 * Defines the typed tree that semantic analysis builds from the parse tree. Every Exp reports its
 * LGType through typeInfo. Some nodes take that type as a constructor field, while others fix it
 * by node kind: Boolean and string families, sizes and counts, or types derived from children such
 * as Mean, Block and ObjectNav. Statements carry no type and no positions, apart from the line
 * number in Assert. Warnings attach to expressions through warningOpt, which is None except where
 * PatternMatchingExp overrides it from its constructor.
 */
package luego.build.semantic

import luego.build.parsing.LuegoAst.FoldOp
import luego.build.parsing.Position
import luego.enums.Operators.{ArithmOp, CompOp, IntervalBound, IntervalOp}
import luego.enums.conversions.{CollConversionType, DictPartType}
import luego.runtime.execlogic
import luego.runtime.values.EnumVal
import luego.types.{BigDecimalType, BigIntType, BooleanType, CollectionTypeC, DMAsFunction, DecisionAsFunction, DictType, DoubleType, EntityType, FunctionType, IntType, LGType, LocalDateTimeType, LocalDateType, LongType, LuegoPackage, NativeFunctionDef, NothingType, NumericExt, ObjType, OptionType, SeqType, StringEnumType, TextType, TupleType}
import luego.types.LGType.mappedType

/**
 * Statement, CaseDo and Exp are sealed, so their subclasses are confined to this file.
 * AbstractCaseTypeExp is a plain abstract class, so it is not confined.
 */
object TypedAst {

  sealed trait Statement

  /**
   * The package is already resolved to a LuegoPackage. selector is optional.
   */
  case class Import(pack: LuegoPackage, selector: Option[String]) extends Statement
  /**
   * Navigations are already resolved to typed ObjectNav nodes.
   */
  case class NeedStatement(nav: Seq[ObjectNav]) extends Statement
  case class InputParamModifier(nav: ObjectNav, e: Exp) extends Statement
  /**
   * Keeps only an Int line, not a full Position.
   */
  case class Assert(e: Exp, line: Int) extends Statement
  case class ValDecl(name: String, e: Exp) extends Statement
  case class VarDecl(name: String, e: Exp) extends Statement
  case class Assignment(name: String, e: Exp) extends Statement
  /**
   * Iteration is described by a TupleGenerator, which lists the bound variables with their types
   * plus the generating expression.
   */
  case class ForStatement(tupleGenerator: TupleGenerator, statements: List[Statement]) extends Statement
  case class While(cond: Exp, statements: Seq[Statement], exactNumIter: Boolean, maxIter: Exp, isDo: Boolean) extends Statement
  case class PatternMatchingDo(e: Exp, cases: Seq[CaseDo]) extends Statement
  case class BlockStatement(statements: Seq[Statement]) extends Statement
  case class Log(e: Exp) extends Statement
  case object DoNothing extends Statement

  /**
   * Unlike in the parse tree, a typed case is not itself a Statement.
   */
  sealed trait CaseDo
  case class CaseTypeDo(varName: String, et: LGType, whereOpt: Option[Exp], statements: Seq[Statement]) extends CaseDo
  case class CaseSomeTypeDo(varName: String, et: LGType, whereOpt: Option[Exp], statements: Seq[Statement]) extends CaseDo
  case class CaseLitDo(lit: Exp, statements: Seq[Statement]) extends CaseDo

  /**
   * critical marks a warning as more severe. The position is optional.
   */
  case class Warning(message: String,
                     critical: Boolean,
                     positionOpt: Option[Position])

  /**
   * typeInfo is abstract here. Case classes that declare a typeInfo constructor parameter
   * implement it directly through that field.
   */
  sealed trait Exp:
    def typeInfo: LGType
    def warningOpt: Option[Warning] = None

  /**
   * Reports collType as its type without looking at the type of e.
   */
  case class Container(collType: CollectionTypeC, e: Exp) extends Exp {
    override def typeInfo: LGType = collType
  }

  sealed trait NumExp extends Exp

  /**
   * The type is supplied by the builder, and the numeral stays as source text.
   */
  case class NumLit(typeInfo: LGType,
                    v: String) extends NumExp

  case class BinaryArithmetic(typeInfo: LGType,
                              e1: Exp,
                              op: ArithmOp,
                              e2: Exp) extends NumExp
  /**
   * Carries a NumericExt in addition to the result type.
   */
  case class ArrayBinaryArithmetic(typeInfo: LGType,
                                   e1: Exp, numericExt: NumericExt,
                                   op: ArithmOp,
                                   e2: Exp) extends NumExp

  /**
   * The result type is always to. from records the source type.
   */
  case class Convert(e: Exp,
                     from: LGType,
                     to: LGType) extends Exp {
    override def typeInfo: LGType = to
  }

  /**
   * Every string node reports TextType, so none of them stores a type.
   */
  sealed trait StrExp extends Exp:
    def typeInfo: LGType = TextType

  case class StrAdd(e1: Exp,
                    e2: Exp) extends StrExp
  case class StrLit(v: String) extends StrExp
  case class ToString(e: Exp) extends StrExp

  /**
   * Boolean expressions are fixed to BooleanType.
   */
  sealed trait BoolExp extends Exp:
    def typeInfo: LGType = BooleanType

  /**
   * Its type is BooleanType, whatever the type of aType.
   */
  case class IsA(e1: Exp,
                 aType: LGType) extends BoolExp

  case class And(e1: Exp,
                 e2: Exp) extends BoolExp
  case class Or(e1: Exp,
                e2: Exp) extends BoolExp
  case class Negation(e: Exp) extends BoolExp
  case class AndExp(conditions: List[Exp]) extends BoolExp
  case class AndExpWithO(conditions: List[Exp]) extends BoolExp

  /**
   * Sealed and a BoolExp, so every threshold form reports BooleanType.
   */
  sealed abstract class AbstractThresholdExp extends BoolExp
  /**
   * num is an expression. trueFalse chooses which truth value is counted among conditions.
   */
  case class AtLeastNTrueFalseExp(num: Exp,
                                  trueFalse: Boolean,
                                  conditions: List[Exp]) extends AbstractThresholdExp
  case class AtMostNTrueFalseExp(num: Exp,
                                 trueFalse: Boolean,
                                 conditions: List[Exp]) extends AbstractThresholdExp
  case class AtLeastNTrueExpWithO(num: Exp,
                                  conditions: List[Exp]) extends AbstractThresholdExp
  /**
   * A BoolExp but not a threshold form, so it takes no count.
   */
  case class NoneTrueExp(conditions: List[Exp]) extends BoolExp

  case class BinComp(left: Exp,
                     op: CompOp,
                     right: Exp) extends BoolExp

  case class IntervalExp(e: Exp,
                         op: IntervalOp,
                         leftBound: IntervalBound,
                         left: Exp,
                         right: Exp,
                         rightBound: IntervalBound) extends BoolExp

  case class IsOneOf(e: Exp,
                     negation: Boolean,
                     values: List[Exp]) extends BoolExp

  case class ContainsOneOf(e: Exp,
                           values: List[Exp]) extends BoolExp

  /**
   * Equality and inequality have their own nodes, separate from BinComp.
   */
  case class Equals(left: Exp,
                    right: Exp) extends BoolExp
  case class NotEqual(left: Exp,
                      right: Exp) extends BoolExp

  case class Contains(e: Exp,
                      value: Exp) extends BoolExp

  /**
   * Works on any typed expression, not only on navigations as in the parse tree.
   */
  case class PresenceCheck(e: Exp,
                           presence: Boolean) extends BoolExp

  case class DictContainsKey(dict: Exp,
                             k: Exp) extends BoolExp
  /**
   * Takes its type as a field, because the result depends on the dictionary's value type.
   * DictContainsKey is fixed to Boolean.
   */
  case class DictLookup(typeInfo: LGType,
                        dict: Exp,
                        k: Exp) extends Exp

  case class FoldExp(typeInfo: LGType,
                     e: Exp,
                     op: FoldOp,
                     lambdaExpOrFun: Exp) extends Exp

  // value of optExp when present, otherwise elseExp
  case class Coalescing(typeInfo: LGType,
                        optExp: Exp,
                        elseExp: Exp) extends Exp

  case class BoolLit(v: Boolean) extends BoolExp

  /**
   * The type comes from the enum value itself, so no type field is stored.
   */
  case class EnumLit(ev: EnumVal) extends Exp {
    override def typeInfo: LGType = ev.enumType
  }

  /**
   * An expression that stands for a type.
   */
  case class TypeRef(typeInfo: LGType) extends Exp

  /**
   * The two reference forms. Head, Last, Reverse, ZipWithIndex and TupleElement accept only an
   * ARef.
   */
  sealed abstract class ARef extends Exp

  case class VarRef(typeInfo: LGType,
                    id: String) extends ARef

  /**
   * elements pairs each member name along the path with its type.
   */
  case class ObjectNav(origin: Exp,
                       elements: List[(String, LGType)]) extends ARef {
    /**
     * Requires elements to be non-empty, because List.last throws on an empty list. For List(("a",
     * t1), ("b", IntType)) the type is IntType.
     */
    override def typeInfo: LGType = elements.last._2
  }

  /**
   * SizeOf and StrLen both report IntType.
   */
  case class SizeOf(e: Exp) extends Exp {
    override def typeInfo: LGType = IntType
  }
  case class StrLen(e: Exp) extends Exp {
    override def typeInfo: LGType = IntType
  }
  /**
   * Sum and Prod report the numeric type they are given.
   */
  case class Sum(numType: NumericExt, e: Exp) extends Exp {
    override def typeInfo: LGType = numType
  }
  case class Prod(numType: NumericExt, e: Exp) extends Exp {
    override def typeInfo: LGType = numType
  }
  case class Mean(numType: NumericExt, e: Exp) extends Exp {
    /**
     * Mean(IntType, e) reports DoubleType, and Mean(BigIntType, e) reports BigDecimalType.
     */
    override def typeInfo: LGType = numType match {
      case IntType | LongType | DoubleType => DoubleType
      case BigIntType | BigDecimalType => BigDecimalType
    }
  }

  case class MeanOption(numType: NumericExt, e: Exp) extends Exp {
    /**
     * Builds a throwaway Mean only to reuse its type rule. MeanOption(BigIntType, e) reports
     * OptionType(BigDecimalType).
     */
    override def typeInfo: LGType = OptionType(Mean(numType, e).typeInfo)
  }

  /**
   * b chooses between the empty test and its negation.
   */
  case class Empty(b: Boolean, e: Exp) extends BoolExp

  case class Head(typeInfo: LGType, ref: ARef) extends Exp
  case class Last(typeInfo: LGType, ref: ARef) extends Exp

  case class HeadOption(typeInfo: LGType, ref: ARef) extends Exp
  case class LastOption(typeInfo: LGType, ref: ARef) extends Exp

  case class Reverse(typeInfo: LGType, ref: ARef) extends Exp

  /**
   * startsAt is the index given to the first element.
   */
  case class ZipWithIndex(typeInfo: LGType, ref: ARef, startsAt: Int) extends Exp

  case class ConvertColl(typeInfo: LGType, conversionType: CollConversionType, e: Exp) extends Exp

  case class DictPart(typeInfo: LGType, partType: DictPartType, e: Exp) extends Exp

  /**
   * index selects the tuple component. Its type is supplied separately.
   */
  case class TupleElement(index: Int, typeInfo: LGType, ref: ARef) extends Exp

  case class Conditional(typeInfo: LGType,
                         condExp: Exp,
                         t1: Exp,
                         t2: Exp) extends Exp

  case class Identity(typeInfo: LGType,
                      e: Exp) extends Exp

  /**
   * The apply nodes differ in what they call. ApplyDecisionAsFunctionExpr passes named arguments
   * and carries a prebuilt execlogic body. ApplyLambdaExpr refers to its lambda by name.
   */
  case class ApplyDMAsFunctionExpr(typeInfo: LGType,
                                   dm: DMAsFunction,
                                   passedArgs: List[Exp]) extends Exp
  case class ApplyDecisionAsFunctionExpr(typeInfo: LGType,
                                         fun: DecisionAsFunction,
                                         passedArgs: List[(String, Exp)],
                                         body: execlogic.Exp) extends Exp

  case class ApplyNativeFunctionExpr(typeInfo: LGType,
                                     funDef: NativeFunctionDef,
                                     passedArgs: List[Exp]) extends Exp

  case class ApplyLambdaExpr(typeInfo: LGType,
                             name: String,
                             passedArgs: List[Exp]) extends Exp

  /**
   * Wraps the value's type in OptionType, so an IntType value gives OptionType(IntType).
   */
  case class ConditionedValExp(whenCondition: Exp, valueExpr: Exp) extends Exp {
    override def typeInfo: LGType = OptionType(valueExpr.typeInfo)
  }

  case class SomeConsExp(typeInfo: LGType, e: Exp) extends Exp
  case object NoneExp extends Exp {
    /**
     * The element type is NothingType because None alone does not fix it.
     */
    override def typeInfo: LGType = OptionType(NothingType)
  }

  /**
   * The collection, tuple and set constructors take their full type from the builder instead of
   * computing it from the arguments.
   */
  case class CollConsExp(typeInfo: LGType, passedArgs: List[Exp]) extends Exp
  case class TupleConsExp(typeInfo: LGType, passedArgs: List[Exp]) extends Exp
  case class SetConsExp(typeInfo: LGType, passedArgs: List[Exp]) extends Exp

  /**
   * Builds its type from the key and element types, so DictConsExp(IntType, TextType, ...) reports
   * DictType(IntType, TextType).
   */
  case class DictConsExp(keyType: LGType, elementType: LGType, passedArgs: List[(Exp, Exp)]) extends Exp {
    override def typeInfo: LGType = DictType(keyType, elementType)
  }

  /**
   * The date parts are stored as separate Ints with no validation here.
   */
  case class DateLit(year: Int, month: Int, day: Int) extends Exp {
    override def typeInfo: LGType = LocalDateType
  }

  case class DateTimeLit(year: Int, month: Int, day: Int, hour: Int, minutes: Int, seconds: Int) extends Exp {
    override def typeInfo: LGType = LocalDateTimeType
  }

  case class BigIntLit(v: String) extends Exp {
    override def typeInfo: LGType = BigIntType
  }

  case class BigDecimalLit(v: String) extends Exp {
    override def typeInfo: LGType = BigDecimalType
  }

  /**
   * Always reports SeqType(IntType), whatever the bound expressions are. step is optional.
   */
  case class RangeExpr(from: Exp, to: Exp, step: Option[Exp], inclusive: Boolean) extends Exp {
    override def typeInfo: LGType = SeqType(IntType)
  }
  /**
   * The bounds are Ints rather than expressions, and the element type is the enum type.
   */
  case class EnumRangeExpr(enumType: StringEnumType, from: Int, to: Int, inclusive: Boolean) extends Exp {
    override def typeInfo: LGType = SeqType(enumType)
  }

  /**
   * A block's type is the type of its final expression.
   */
  case class Block(statements: Seq[Statement], e: Exp) extends Exp {
    override def typeInfo: LGType = e.typeInfo
  }

  case class LambdaExp(params: List[(String, LGType)], valuesToCapture: List[String], body: Exp) extends Exp {
    /**
     * For params List(("x", IntType)) and a BooleanType body this gives FunctionType(List(IntType),
     * BooleanType). valuesToCapture does not affect the type.
     */
    override def typeInfo: LGType = FunctionType(params.map(_._2), body.typeInfo)
  }

  /**
   * varId is bound to each element of coll with type varType. The result type is collBType,
   * supplied by the builder.
   */
  case class FunctorMap(collBType: CollectionTypeC, coll: Exp, varId: String, varType: LGType, e: Exp) extends Exp {
    override def typeInfo: LGType = collBType
  }
  /**
   * Binds two variables per element, each with its own type.
   */
  case class DictFunctorMap(collBType: CollectionTypeC, coll: Exp, varId1: String, var1Type: LGType, varId2: String, var2Type: LGType, e: Exp) extends Exp {
    override def typeInfo: LGType = collBType
  }

  case class FlatMap(collBType: CollectionTypeC, coll: Exp, varId: String, varType: LGType, e: Exp) extends Exp {
    override def typeInfo: LGType = collBType
  }

  case class Flatten(collBType: CollectionTypeC, coll: Exp) extends Exp {
    override def typeInfo: LGType = collBType
  }

  /**
   * Reports the input collection type. actualType optionally narrows the element type.
   */
  case class Filter(collType: CollectionTypeC, coll: Exp, varId: String, actualType: Option[LGType], e: Exp) extends Exp {
    override def typeInfo: LGType = collType
  }

  /**
   * isTake chooses take-while over drop-while. The result keeps the input collection type.
   */
  case class TakeDropWhile(collType: CollectionTypeC, coll: Exp, varId: String, actualType: Option[LGType], e: Exp, isTake: Boolean) extends Exp {
    override def typeInfo: LGType = collType
  }

  case class FilterDict(dictType: DictType, coll: Exp, varId1: String, actualType1: Option[LGType], varId2: String, actualType2: Option[LGType], e: Exp) extends Exp {
    override def typeInfo: LGType = dictType
  }

  case class GroupBy(typeInfo: LGType, coll: Exp, varId: String, varType: LGType, e: Exp) extends Exp
  case class Partition(typeInfo: LGType, coll: Exp, varId: String, varType: LGType, e: Exp) extends Exp

  /**
   * The reduction nodes bind two variables, each typed separately.
   */
  case class Reduce(typeInfo: LGType, coll: Exp, varId1: String, varType1: LGType, varId2: String, varType2: LGType, e: Exp) extends Exp

  case class ReduceOpt(typeInfo: LGType, coll: Exp, varId1: String, varType1: LGType, varId2: String, varType2: LGType, e: Exp) extends Exp
  case class SortWith(typeInfo: LGType, coll: Exp, varId1: String, varType1: LGType, varId2: String, varType2: LGType, e: Exp) extends Exp

  /**
   * All collection predicates report BooleanType.
   */
  sealed abstract class CollPredicatesExp extends Exp {
    override def typeInfo: LGType = BooleanType
  }

  case class Exists(coll: Exp, varId: String, varType: LGType, e: Exp) extends CollPredicatesExp

  case class ForAll(coll: Exp, varId: String, varType: LGType, e: Exp) extends CollPredicatesExp

  /**
   * Reports IntType and is not a CollPredicatesExp.
   */
  case class Count(coll: Exp, varId: String, varType: LGType, e: Exp) extends Exp {
    override def typeInfo: LGType = IntType
  }

  /**
   * targetType optionally narrows what the found element is matched against.
   */
  case class Find(typeInfo: LGType, coll: Exp, varId: String, targetType: Option[LGType], e: Exp) extends Exp

  /**
   * z is the start value. Fold and ScanLeft bind two variables, while FoldAnOption binds one.
   */
  case class Fold(typeInfo: LGType, coll: Exp, z: Exp, varId1: String, varType1: LGType, varId2: String, varType2: LGType, e: Exp) extends Exp

  case class ScanLeft(typeInfo: LGType, coll: Exp, z: Exp, varId1: String, varType1: LGType, varId2: String, varType2: LGType, e: Exp) extends Exp

  case class FoldAnOption(typeInfo: LGType, coll: Exp, z: Exp, varId1: String, varType1: LGType, e: Exp) extends Exp

  /**
   * Its type is the object type. members are typed MemberExp nodes, and objectId is optional.
   */
  case class ObjectCons(objectType: ObjType, members: Seq[MemberExp], objectId: Option[String]) extends Exp {
    override def typeInfo: LGType = objectType
  }

  case class MemberExp(typeInfo: LGType, name: String, value: Exp) extends Exp

  /**
   * The only node here that sets warningOpt, passing it through a constructor override.
   */
  case class PatternMatchingExp(typeInfo: LGType, dependsOnExp: Exp, cases: List[AbstractCaseTypeExp], override val warningOpt: Option[Warning]) extends Exp

  /**
   * Not sealed, so case forms may be added outside this file.
   */
  abstract class AbstractCaseTypeExp extends Exp

  case class CaseSomeExp(typeInfo: LGType, varName: String, e: Exp, whereOpt: Option[Exp]) extends AbstractCaseTypeExp
  case class CaseSomeOfTypeExp(typeInfo: LGType, varName: String, et: EntityType, e: Exp, whereOpt: Option[Exp]) extends AbstractCaseTypeExp
  case class CaseLitExp(typeInfo: LGType, litE: Exp, e: Exp) extends AbstractCaseTypeExp
  case class CaseTypeExp(typeInfo: LGType, varName: String, et: EntityType, e: Exp, whereOpt: Option[Exp]) extends AbstractCaseTypeExp
  case class CaseNoTypeExp(typeInfo: LGType, varName: String, e: Exp, whereOpt: Option[Exp]) extends AbstractCaseTypeExp

  case class CollectExp(typeInfo: LGType, elements: List[YieldElementWhen]) extends Exp

  case class YieldElementWhen(typeInfo: LGType, tCondition: Exp, tValue: Exp) extends Exp

  case class Bindings(typeInfo: LGType, bindings: List[Binding]) extends Exp

  case class ForComprehensionExp(typeInfo: LGType, bindings: List[Binding], e: Exp) extends Exp

  /**
   * id ranges over collection, and optionalFilter keeps only the elements it accepts.
   */
  case class Binding(collectionType: CollectionTypeC, id: String, typeOpt: Option[LGType], collection: Exp, optionalFilter: Option[Exp]) extends Exp {
    // Without an explicit element type the collection type is used as is
    override def typeInfo: LGType = typeOpt.fold(collectionType)(tt => mappedType(collectionType, tt))
  }

  case class TupleGenerator(variables: List[(String, LGType)], exp: Exp) extends Exp {
    /**
     * List(("i", IntType), ("s", TextType)) gives TupleType(List(IntType, TextType)).
     */
    override def typeInfo: LGType = TupleType(variables.map(v => v._2))
  }

  case object TripleQuestionMark extends Exp {
    /**
     * Typed as NothingType, which fits any expected type.
     */
    override def typeInfo: LGType = NothingType
  }

  /**
   * Carries a message and an optional cause.
   */
  case class RaiseException(message: String, cause: Option[String]) extends Exp {
    /**
     * Typed as NothingType, like TripleQuestionMark.
     */
    override def typeInfo: LGType = NothingType
  }

  // placeholders for pairs and triplets whose typing failed
  case class DummyFailedPairExpr(t1: Exp, t2: Exp) extends Exp {
    /**
     * Reports only t1's type. t2 is kept but does not affect typeInfo.
     */
    override def typeInfo: LGType = t1.typeInfo
  }

  case class DummyFailedTripletExpr(t1: Exp, t2: Exp, t3: Exp) extends Exp {
    /**
     * Like the pair form, the type comes only from t1.
     */
    override def typeInfo: LGType = t1.typeInfo
  }
}

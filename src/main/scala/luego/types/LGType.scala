/*
 * Models the language's types as a sealed LGType hierarchy: basic and numeric types, collection
 * shapes with element-count bounds, tuples, functions, package-defined wrapper, enum and
 * constrained types, and struct and entity object types. The LGType companion holds the typing
 * rules that other code calls. These cover subtyping (isA), the common type of several branches,
 * numeric promotion, comparability and equality checks, and how map, flatMap, toList, toSet and
 * filter reshape a collection type. typeFromString parses a written type name, recursing into
 * brackets and parentheses and resolving other names against the packages it is given. Object
 * types keep mutable name maps beside an ordered member list, and every add or remove method
 * updates both. EntityType lookups climb the parent chain, and its factory registers each new
 * entity in its parent's subTypes.
 */
package luego.types

import luego.runtime.execlogic.Exp
import luego.types.Members.*

import scala.collection.mutable
import scala.collection.mutable.ListBuffer

/**
 * Root of every type; name is the printed form and also serves as toString, so two types that
 * print alike may still be unequal objects.
 */
sealed trait LGType {
  def name: String

  /**
   * Types that can contain a TypeParam override this to ask their components, so a TypeParam
   * anywhere inside makes the whole type report true.
   */
  def isParameterized: Boolean = false
  override def toString: String = name
}

object LGType {
  /**
   * The is* predicates test only the runtime class: isNumericType is false for wrappers and
   * constrained numbers even when they support arithmetic, which supportsNumericOps checks
   * instead.
   */
  def isNumericType(t: LGType): Boolean = {
    t.isInstanceOf[NumericExt]
  }

  def isWrapperType(t: LGType): Boolean = {
    t.isInstanceOf[WrapperType]
  }

  def isConstrainedNumType(t: LGType): Boolean = {
    t.isInstanceOf[ConstrainedNumType]
  }

  def isConstrainedTextType(t: LGType): Boolean = {
    t.isInstanceOf[ConstrainedTextType]
  }

  def isCollectionType(t: LGType): Boolean = {
    t.isInstanceOf[CollectionTypeC]
  }

  def isBasicType(t: LGType): Boolean = {
    t.isInstanceOf[BasicTypeC]
  }

  /**
   * Only these four count; BigInt, BigDecimal, text and date types give false.
   */
  def isScalaPrimitiveType(t: LGType): Boolean = t match {
    case IntType => true
    case DoubleType => true
    case BooleanType => true
    case LongType => true
    case _ => false
  }

  /**
   * A wrapper counts as numeric only when its underlying type is a NumericExt and its
   * opsWithUnderlying.inherent flag is set; a constrained number always counts.
   */
  def supportsNumericOps(t: LGType): Boolean = t match {
    case _: NumericExt => true
    case _: ConstrainedNumType => true
    case wt: WrapperType => wt.underlying.isInstanceOf[NumericExt] && wt.opsWithUnderlying.inherent
    case _ => false
  }

  /**
   * Unwraps an operand to the numeric type arithmetic works with, under the same rules as
   * supportsNumericOps; None means no arithmetic is possible.
   */
  private def numericTypeOpt(t: LGType): Option[BasicTypeC] = t match {
    case nt: NumericExt => Some(nt)
    case wt: WrapperType if wt.underlying.isInstanceOf[NumericExt] && wt.opsWithUnderlying.inherent =>
      Some(wt.underlying)
    case cnt: ConstrainedNumType => Some(cnt.underlying)
    case _ => None
  }

  // BigDecimal most generic, Int most specific
  def numericResultType(t1: LGType, t2: LGType): NumericExt = {
    (numericTypeOpt(t1), numericTypeOpt(t2)) match{
      // Both operands are first unwrapped, so a constrained number over Integer combined with Long
      // is treated as Integer with Long and yields Long; equal unwrapped types return directly.
      case (Some(type1:NumericExt), Some(type2:NumericExt)) => {
        if (type1 == type2) {
          type1
        }
        else {
          (type1, type2) match {
            // AnyNumber with any other numeric type stays AnyNumber.
            case (NumericType, _) | (_, NumericType) => NumericType
            // Every pair of distinct numeric types has a case below, so once both sides are
            // numeric this inner match cannot fail.
            case (IntType, LongType) |
                 (LongType, IntType) => LongType
            case (IntType | LongType | BigIntType, BigIntType) |
                 (BigIntType, IntType | LongType )   => BigIntType
            case (IntType | LongType, DoubleType) |
                 (DoubleType, IntType | LongType) => DoubleType
            // Neither BigInt nor Double holds the other's values exactly (fractions versus
            // unbounded integers), so the pair widens to BigDecimal.
            case (BigIntType, DoubleType) |
                 (DoubleType, BigIntType) => BigDecimalType
            case (BigDecimalType, IntType | LongType | BigIntType| DoubleType) |
                 (IntType | LongType | BigIntType | DoubleType, BigDecimalType) => BigDecimalType
                 
          }
        }
      }    
      // Reached when either side has no numeric form, e.g. Text with Integer; callers are expected
      // to check supportsNumericOps first.
      case _ => throw new AssertionError("numericResultType called with non numeric type input: " + t1 + ", " + t2) 
    }
  }
  
  /**
   * Finds one type for a set of alternatives. Same-kind collections combine their element types,
   * and mixed List/NEList (or Set/NESet) widen to List (or Set). Example: [NEList[Integer],
   * List[Long]] gives List[commonType(Integer, Long)] = List[AnyNumber].
   */
  def commonType(types: Seq[LGType]) : LGType = {
    if (types.isEmpty) {
      // No alternatives at all yields Nothing, which commonTypeInPair later absorbs.
      NothingType
    }
    else if (types.forall(t => t == types.head)) {
      types.head
    }
    else if types.forall(t => t.isInstanceOf[EntityType]) then {
        // Reached only with two or more distinct entities, since identical ones returned above.
        commonBEType(types.map(t => t.asInstanceOf[EntityType]))
    }
    else if types.forall(t => t.isInstanceOf[OptionType]) then {
        OptionType(commonType(types.map(t => t.asInstanceOf[OptionType].elementType)))
    }
    else if types.forall(t => t.isInstanceOf[SeqType]) then {
        SeqType(commonType(types.map(t => t.asInstanceOf[SeqType].elementType)))
    }
    else if types.forall(t => t.isInstanceOf[NESeqType]) then {
        NESeqType(commonType(types.map(t => t.asInstanceOf[NESeqType].elementType)))
    }
    else if types.forall(t => t.isInstanceOf[ASeq]) then {
        SeqType(commonType(types.map(t => t.asInstanceOf[ASeq].elementType)))
    }
    else if types.forall(t => t.isInstanceOf[SetType]) then {
        SetType(commonType(types.map(t => t.asInstanceOf[SetType].elementType)))
    }
    else if types.forall(t => t.isInstanceOf[NESetType]) then {
        NESetType(commonType(types.map(t => t.asInstanceOf[NESetType].elementType)))
    }
    else if types.forall(t => t.isInstanceOf[ASet]) then {
        SetType(commonType(types.map(t => t.asInstanceOf[ASet].elementType)))
    }
    else {
        // Folds from the left pairwise; e.g. [Nothing, Integer, Text] becomes Integer, then Any.
        types.reduce(commonTypeInPair)
    }
  }

  /**
   * Cases are tried in order: Nothing gives way to the other side, constrained numbers are
   * unwrapped before the numeric test, and two different numerics become AnyNumber rather than the
   * promotion numericResultType picks. Example: Integer with Number gives AnyNumber, not Number.
   */
  def commonTypeInPair(t1: LGType, t2: LGType): LGType = {
    if (t1 == t2) {
      t1
    }
    else {
      (t1, t2) match {
        case (NothingType, _) => t2
        case (_, NothingType) => t1
        case (_, cnt2:ConstrainedNumType) if LGType.isNumericType(t1) => commonTypeInPair(t1, cnt2.underlying)
        case (cnt1: ConstrainedNumType, _) if LGType.isNumericType(t2) => commonTypeInPair(cnt1.underlying, t2)
        // Needed because isNumericType is false for constrained numbers, so two of them skip the
        // unwrapping cases above.
        case (cnt1: ConstrainedNumType, cnt2: ConstrainedNumType) => commonTypeInPair(cnt1.underlying, cnt2.underlying)
        case _ if LGType.isNumericType(t1) && LGType.isNumericType(t2) => NumericType
        case (et1: EntityType, et2: EntityType) => commonBETypeInPair(et1, et2)
        // Any pair not handled above, such as Text with Integer or List with Set, falls back to
        // the top type.
        case _ => AnyType
      }
    }
  }

  /**
   * Matches on List cells, so it needs a non-empty List. It joins the first two, solves the rest
   * recursively, then joins both results.
   */
  def commonBEType(types: Seq[EntityType]): LGType = {
    types match {
      case t1 :: Nil => t1
      case t1 :: t2 :: Nil => commonBETypeInPair(t1, t2)
      case t1 :: t2 :: rest => {
        (commonBETypeInPair(t1, t2), commonBEType(rest)) match {
          // commonBETypeInPair returns either an entity or BaseObjectType, so once either half has
          // reached the object root the answer is fixed.
          case (BaseObjectType, _) => BaseObjectType
          case (_, BaseObjectType) => BaseObjectType
          // Example: B and C under A plus an unrelated D: the first pair gives A, the rest gives
          // D, and A with D share no root, giving Object.
          case (t1: EntityType, t2: EntityType) => commonBETypeInPair(t1, t2)
        }
      }
    }

  }

  /**
   * Finds the deepest shared ancestor by comparing both entities' root-first parent chains.
   */
  def commonBETypeInPair(bet1: EntityType, bet2: EntityType): LGType = {
    // Walks parent links, returning the entity first and its root last; the reverse calls below
    // turn that into root-first order.
    def pathToRootBET(bet: EntityType): List[EntityType] = {
      bet.parent match
        case Some(par) => bet :: pathToRootBET(par)
        case _ => bet :: Nil
    }
    val path1 = pathToRootBET(bet1).reverse
    val path2 = pathToRootBET(bet2).reverse
    // Different roots mean no shared entity, so the common type is the object root.
    if (path1(0) != path2(0)) {
      BaseObjectType
    }
    else {
      var foundBETOpt: Option[EntityType] = None
      var i = 0
      // Scans until the first index where the paths differ; index 0 is known equal, so i - 1 is
      // never negative when a difference is found.
      while ((i < math.min(path1.length, path2.length)) && foundBETOpt.isEmpty) {
        if (path1(i) != path2(i)) {
          // Example: [R, A, B] and [R, A, C] differ at index 2, giving A.
          foundBETOpt = Some(path1(i - 1))
        }
        i = i + 1
      }
      if (foundBETOpt.isEmpty) {
        // One path is a prefix of the other, so the shorter one ends at the shared ancestor.
        foundBETOpt = Some(path1(math.min(path1.length, path2.length) - 1))
      }
      // foundBETOpt is always set by this point, so the default is not reached.
      foundBETOpt.getOrElse(BaseObjectType)
    }
  }

  /**
   * Single-step widenings only; the table is not transitive, so Integer to BigDecimal gives false.
   * A wrapper converts when its unaryOps allow implicit conversion and its underlying type equals
   * the target or itself widens to it, e.g. a wrapper over Integer converts to Long.
   */
  def supportsImplicitConversion(t1: LGType, t2: LGType): Boolean = {
    (t1, t2) match {
      case (IntType, LongType) => true
      case (LongType, DoubleType) => true
      case (IntType, DoubleType) => true
      case (LongType, BigIntType) => true
      case (IntType, BigIntType) => true
      case (DoubleType, BigDecimalType) => true
      case (wt: WrapperType, tt) =>
        wt.unaryOps.implicitConversion && (wt.underlying == tt || supportsImplicitConversion(wt.underlying, tt))
      case _ => false
    }
  }

  /**
   * True when right is left itself or any ancestor reached through parent links.
   */
  def isA(left: EntityType, right: EntityType): Boolean = {
    if (left == right) {
      true
    }
    else {
      left.parent match
        case Some(p) => isA(p, right)
        case None => false
    }
  }

  /**
   * Narrower than supportsImplicitConversion: only these three widenings, with no BigInt,
   * BigDecimal or wrapper cases.
   */
  def convertsTo(type1: LGType, type2: LGType): Boolean = {
    (type1, type2) match {
      case (IntType,LongType)|(LongType,DoubleType)|(IntType,DoubleType) => true
      case _ => false
    }
  }

  /*
    Is type1 a subtype of type2?
   */
  def isA(type1: LGType, type2: LGType): Boolean = {
    // Cases are tried in order and the first match decides, even when a later case would also
    // match; e.g. any pair with AnyNumber on the right is settled by the numeric test alone.
    if (type1 == type2) {
      true
    } else {
      (type1, type2) match {
        // Enums and Text count as subtypes of each other, in both directions.
        case (_: StringEnumType, TextType) => true
        case (TextType, _: StringEnumType) => true
        case (_, NumericType) => isNumericType(type1)
        case (NothingType, _) => true
        case (et1: EntityType, et2: EntityType) => isA(et1, et2)
        case (stt1: StructType, stt2: StructType) => stt1 == stt2 // no subtyping for StructType
        case (_: ObjType, BaseObjectType) => true
        // Collections are covariant in their element types, and a non-empty list is also a List of
        // a supertype.
        case (st1: SeqType, st2: SeqType) => isA(st1.elementType, st2.elementType)
        case (nest1: NESeqType, nest2: NESeqType) => isA(nest1.elementType, nest2.elementType)
        case (nest1: NESeqType, st2: SeqType) => isA(nest1.elementType, st2.elementType)
        case (s1: SetType, s2: SetType) => isA(s1.elementType, s2.elementType)
        case (nes1: NESetType, nes2: NESetType) => isA(nes1.elementType, nes2.elementType)
        // and a non-empty set of a set
        case (nes1: NESetType, s2: SetType) => isA(nes1.elementType, s2.elementType)
        // Dictionaries are covariant in both key and value types.
        case (d1: DictType, d2: DictType) => isA(d1.keyType, d2.keyType) && isA(d1.elementType, d2.elementType)
        case (ot1: OptionType, ot2: OptionType) => isA(ot1.elementType, ot2.elementType)
        // A type parameter on the right accepts whatever its upper bound accepts, which is Any by
        // default.
        case (_, tPar2: TypeParam) => isA(type1, tPar2.upperBound)
        case (_, AnyType) => true
        // Wrapper types take part in subtyping only when their unary ops allow implicit
        // conversion. Otherwise they stand only for themselves (and Any, above).
        case (_, wt2: WrapperType) => if (wt2.unaryOps.implicitConversion) {
          isA(type1, wt2.underlying)
        } else false
        case (wt1: WrapperType, _) => if (wt1.unaryOps.implicitConversion) {
          isA(wt1.underlying, type2)
        } else false
        // No numeric widening happens here: a constrained number over Integer isA Integer, but
        // isA(Integer, Long) is false.
        case (cnt1: ConstrainedNumType, _) => isA(cnt1.underlying, type2)
        case (_: ConstrainedTextType, TextType) => true
        case (tt1:TupleType, tt2: TupleType) =>
          // Tuples must have the same arity and match position by position.
          tt1.types.size == tt2.types.size && tt1.types.zip(tt2.types).forall{
            case (type1, type2) => isA(type1, type2)
          }
        case _ => false
      }
    }
  }

  /**
   * Maps the source spellings of basic types; Char and AnyNumber have no spelling here, and
   * anything else gives None.
   */
  def string2BasicType(typeStr: String): Option[BasicTypeC] = {
    typeStr match {
      case "Number" => Some(DoubleType)
      case "Integer" => Some(IntType)
      case "Date" => Some(LocalDateType)
      case "Long" => Some(LongType)
      case "Text" => Some(TextType)
      case "BigDecimal" => Some(BigDecimalType)
      case "Boolean" => Some(BooleanType)
      case "DateTime" => Some(LocalDateTimeType)
      case "BigInt" => Some(BigIntType)
      case _ => None
    }
  }

  /**
   * The same type is orderable according to its own flags. Distinct numerics always are. Wrappers
   * and constrained numbers defer to their underlying type when opsWithUnderlying.order allows.
   * Example: a constrained number over Integer against Long checks Long with Integer, which is
   * true.
   */
  def canBeCompared(type1: LGType, type2: LGType): Boolean = {
    if (type1 == type2) {
      type1 match {
        case wt: WrapperType => wt.opsWithin.order
        case ctt: ConstrainedTextType => ctt.opsWithin.order
        case cnt: ConstrainedNumType => cnt.opsWithin.order
        case st: StringEnumType => st.ordered
        case _ => true
      }
    }
    else if (isNumericType(type1) && isNumericType(type2)) {
      true
    }
    else{
      (type1, type2) match{
        // A wrapper on either side is checked before constrained numbers, so a wrapper against a
        // constrained number is decided by the wrapper's flag first.
        case(t1, wt: WrapperType) =>
          if (wt.opsWithUnderlying.order) canBeCompared(t1, wt.underlying) else false
        case(wt: WrapperType, t2) =>
          if (wt.opsWithUnderlying.order) canBeCompared(wt.underlying, t2) else false
        case (t1, cnt2: ConstrainedNumType) =>
          if (cnt2.opsWithUnderlying.order) LGType.canBeCompared(t1, cnt2.underlying) else false
        case (cnt1: ConstrainedNumType, t2) =>
          if (cnt1.opsWithUnderlying.order) LGType.canBeCompared(cnt1.underlying, t2) else false
        // Enums and constrained text against Text are not orderable, since they have no case here.
        case _ => false
      }
    }
  }

  /**
   * Unlike canBeCompared, mixed custom types must match their underlying type exactly: a
   * constrained number over Integer can equal Integer but not Long.
   */
  def canBeEqual(type1: LGType, type2: LGType): Boolean = {
    if (type1 == type2) {
      type1 match {
        case wt: WrapperType => wt.opsWithin.eq
        case st: StringEnumType => st.opsWithin.eq
        case ctt: ConstrainedTextType => ctt.opsWithin.eq
        case cnt: ConstrainedNumType => cnt.opsWithin.eq
        case _ => true
      }
    }
    else if(isNumericType(type1) && isNumericType(type2)){
        true
    }
    else{
      (type1, type2) match {
        // Text can equal an enum or constrained text when the custom type's opsWithUnderlying.eq
        // is set, which is fixed to true for both here.
        case (TextType, ces2: ConstrainedTextType) =>
          ces2.opsWithUnderlying.eq
        case (ces1: ConstrainedTextType, TextType) =>
          ces1.opsWithUnderlying.eq
        case (TextType, es2: StringEnumType) =>
          es2.opsWithUnderlying.eq
        case (es1: StringEnumType, TextType) =>
          es1.opsWithUnderlying.eq
        case (nt1: NumericExt, cnt2: ConstrainedNumType) => nt1 == cnt2.underlying && cnt2.opsWithUnderlying.eq
        case (cnt1: ConstrainedNumType, nt2: NumericExt) => nt2 == cnt1.underlying && cnt1.opsWithUnderlying.eq
        case (t1, wt2: WrapperType) =>
          t1 == wt2.underlying && wt2.opsWithUnderlying.eq
        case (wt1: WrapperType, t2) =>
          wt1.underlying == t2 && wt1.opsWithUnderlying.eq
        // Identical object types were accepted above, so distinct object types reaching this case
        // are never equal.
        case (ot1: ObjType, ot2: ObjType) =>
          ot1 == ot2
        // An option of Nothing, as for an empty option, can equal any option.
        case (OptionType(_), OptionType(NothingType)) => true
        case (OptionType(NothingType), OptionType(_)) => true
        // Dictionary keys must be identical types, while values only need to be equal-comparable.
        case (dictA: DictType, dictB: DictType) =>
          if (dictA.keyType != dictB.keyType) false
          else canBeEqual(dictA.elementType, dictB.elementType)
        // Shapes may differ, so a List and a Set of equal-comparable elements pass, and a
        // collection of Nothing matches any collection.
        case (ca1: CollectionTypeC, ca2: CollectionTypeC) =>
          canBeEqual(ca1.elementType, ca2.elementType) || ca1.elementType == NothingType || ca2.elementType == NothingType
        case (t1:TupleType, t2:TupleType) => t1.types.length == t2.types.length && t1.types.zip(t2.types).forall{
          case (type1, type2) => canBeEqual(type1, type2)
        }
        case _ => false
      }
    }

  }

  /**
   * Keeps the collection's shape and swaps its element type. A Dict mapped to a pair stays a Dict,
   * e.g. Dict[Text,Integer] mapped to (Integer,Text) gives Dict[Integer,Text]; mapped to anything
   * else it becomes a List.
   */
  def mappedType(collType: CollectionTypeC, targetType: LGType): CollectionTypeC = {
    collType match {
      case _: OptionType => OptionType(targetType)
      case _: SeqType => SeqType(targetType)
      case _: NESeqType => NESeqType(targetType)
      case _: SetType => SetType(targetType)
      case _: NESetType => NESetType(targetType)
      case _: DictType => {
        targetType match {
          case TupleType(t1 :: t2 :: Nil) => DictType(t1, t2)
          case _ => SeqType(targetType)
        }
      }
      case _: SomeType => SomeType(targetType)
    }
  }

  /**
   * Result shape after flatMap: an Option stays an Option only when flattening Options, and
   * non-empty shapes stay non-empty only when the inner collection is also non-empty; otherwise
   * the result is a List, or a Set for sets.
   */
  def flatMappedType(collType: CollectionTypeC, targetCollType: CollectionTypeC) : CollectionTypeC = {
    collType match {
      case _: OptionType => {
        targetCollType match {
          case _:OptionType => targetCollType
          case _ => SeqType(targetCollType.elementType)
        }
      }
      case _: SeqType => SeqType(targetCollType.elementType)
      case _: NESeqType => {
        targetCollType match {
          case _:NESeqType => targetCollType
          case _ => SeqType(targetCollType.elementType)
        }
      }
      case _: NESetType => {
        targetCollType match {
          case _:NESetType => targetCollType
          case _ => SetType(targetCollType.elementType)
        }
      }
      case _: SetType => SetType(targetCollType.elementType)
      case _: DictType => ???
    }
  }
  
  /**
   * Keeps non-emptiness: NESet and Some become NEList, while Option and Set become List. A Dict
   * becomes a List of (key, value) tuples, and lists pass through unchanged.
   */
  def toListType(collType: CollectionTypeC): CollectionTypeC = {
    collType match {
      case opt : OptionType => SeqType(opt.elementType)
      case set: SetType => SeqType(set.elementType)
      case neSet: NESetType => NESeqType(neSet.elementType)
      case dict: DictType => SeqType(TupleType(dict.keyType, dict.elementType))
      case list:ASeq => list 
      case someType: SomeType => NESeqType(someType.elementType)
    }
  }

  /**
   * Mirrors toListType: NEList and Some become NESet, Option, List and Dict become Set, and sets
   * pass through unchanged.
   */
  def toSetType(collType: CollectionTypeC): CollectionTypeC = {
    collType match {
      case opt: OptionType => SetType(opt.elementType)
      case dict: DictType => SetType(TupleType(dict.keyType, dict.elementType))
      case list: SeqType => SetType(list.elementType)
      case list: NESeqType => NESetType(list.elementType)
      case set: ASet => set
      case someType: SomeType => NESetType(someType.elementType)
    }
  }

  /**
   * A filter may drop every element, so non-empty lists and sets lose their guarantee; all other
   * shapes are returned unchanged.
   */
  def filteredCollType(collType: CollectionTypeC): CollectionTypeC = {
    collType match {
      case NESeqType(t) => SeqType(t)
      case NESetType(t) => SetType(t)
      case other => other
    }
  }

  /**
   * True when every element is a basic type, so nested tuples, enums or wrappers disqualify; an
   * empty tuple passes.
   */
  def isSimpleTupleType(tupleType: TupleType): Boolean = {
    tupleType.types.forall(elementType => LGType.isBasicType(elementType))
  }

  /**
   * Attributes hold single values of basic, enum, constrained or wrapper types, or tuples of basic
   * types; collections, object types, Any and Nothing are rejected.
   */
  def canBeAttributeType(aType:LGType): Boolean = {
    aType match {
      case _: BasicTypeC => true
      case _: StringEnumType => true
      case _: ConstrainedTextType => true
      case _: ConstrainedNumType => true
      case _: WrapperType => true
      case tt: TupleType => isSimpleTupleType(tt)
      case _ => false
    }
  }

  /**
   * Records which delimiter typeFromString meets first and therefore how it parses the string.
   */
  enum NextThing:
    case Bracket, Paren, Nothing

  /** The names in "A, Dict[B, C], (D, E)": the commas inside brackets or parentheses do not separate. */
  def topLevelParts(names: String): Seq[String] = {
    // Depth counts open brackets and parentheses, and commas split only at depth 0. Parts are not
    // trimmed, so "A, B" yields "A" and " B".
    var depth = 0
    val parts = ListBuffer(new StringBuilder)
    names.foreach {
      case ',' if depth == 0 => parts += new StringBuilder
      case c =>
        if (c == '[' || c == '(') depth += 1 else if (c == ']' || c == ')') depth -= 1
        parts.last += c
    }
    parts.toSeq.map(_.toString)
  }

  /**
   * The first '[' or '(' decides the parse: a bracket means a named constructor around inner
   * types, a parenthesis means a tuple, and neither means a plain name. Inner parts are parsed
   * recursively with the same packages.
   */
  def typeFromString(typeString:String)(using typePackages:Seq[LuegoPackage]): Either[List[String], LGType] = {
    val openBracketIndex = typeString.indexOf("[") 
    val openParenIndex =  typeString.indexOf("(")
    val nextThing: NextThing =
      if (openParenIndex != -1 && openBracketIndex != -1) {
        if (openParenIndex < openBracketIndex) {
          NextThing.Paren
        }
        else {
          NextThing.Bracket
        }
      }
      else if(openParenIndex != -1) {
        NextThing.Paren
      }
      else if(openBracketIndex != -1) {
        NextThing.Bracket
      }
      else NextThing.Nothing

    nextThing match {
      case NextThing.Bracket => {
        val firstPart = typeString.substring(0, openBracketIndex)
        val closeBracketIndex = typeString.lastIndexOf("]")
        // The inner text runs from the first '[' to the last ']', so nested brackets stay whole:
        // "Dict[Text,List[Integer]]" gives "Text,List[Integer]".
        val secondPart = typeString.substring(openBracketIndex+1, closeBracketIndex)
        firstPart match {
          // A Left from the inner parse passes through the for unchanged.
          case "NEList" => for(t <- typeFromString(secondPart)(using typePackages)) yield NESeqType(t)
          case "Option" => for (t <- typeFromString(secondPart)(using typePackages)) yield OptionType(t)
          case "Set" => for (t <- typeFromString(secondPart)(using typePackages)) yield SetType(t)
          case "Dict" => {
            val sequenceTypeNames = topLevelParts(secondPart).toList
            // Splits only at top-level commas, so a key or value type may itself contain commas
            // inside brackets.
            if (sequenceTypeNames.length != 2) Left(List(s"Error in ${typeString}: a Dict should be defined with two types: key type and value type"))
            else {
              (typeFromString(sequenceTypeNames.head)(using typePackages), typeFromString(sequenceTypeNames(1))(using typePackages)) match {
                case (Right(kt), Right(et)) => Right(DictType(kt, et))
                case (Right(kt), Left(eerr)) => Left(List(s"Error in ${typeString}: element type is unknown " + eerr))
                case (Left(kerr), Right(et)) => Left(List(s"Error in ${typeString}: key type is unknown " + kerr))
                case (Left(kerr), Left(eerr)) =>
                  Left(List(s"Error in ${typeString}: key type is unknown " + kerr + ", element type is unknown " + eerr))
                }
              }
            }
          case "List" => for (t <- typeFromString(secondPart)(using typePackages)) yield SeqType(t)
          case "NESet" => for (t <- typeFromString(secondPart)(using typePackages)) yield NESetType(t)
          // Any other constructor name, or text before '[' that is not one of these, is rejected.
          case _ => Left(List("UnknownType: " + typeString))
        }
      }
      case NextThing.Paren => {
        val closeParenIndex = typeString.lastIndexOf(")")
        // The text between the first '(' and the last ')' is split at top level into the tuple's
        // element types.
        val middle = typeString.substring(openParenIndex+1, closeParenIndex)
        val tupleTypesVal: List[Either[List[String], LGType]] = topLevelParts(middle).toList.map(typeFromString(_)(using typePackages))
        // partitionMap keeps every failure, so all bad elements report their errors, flattened in
        // element order.
        val validation: Either[List[String], List[LGType]] = (tupleTypesVal.partitionMap(identity)) match {
          case (Nil, rights) => Right(rights)
          case (lefts, _) => Left(lefts.flatten)
        }
        for (tTypes <- validation) yield TupleType(tTypes)
      }
      // Plain names are tried in this order: Nothing, Unit, BigInteger, the basic spellings, and
      // finally the packages.
      case NextThing.Nothing => typeString match{
        case "Nothing" => Right(NothingType)
        case "Unit" => Right(UnitType)
        // the name BigIntType is written with; the source spells it BigInt (string2BasicType)
        case "BigInteger" => Right(BigIntType)
        case _ => string2BasicType(typeString) match{
          case Some(t) => Right(t)
          case None =>
            // A qualified name is split at its last dot into a package prefix and a simple type
            // name.
            val typeToSearch = if(!typeString.contains(".")) typeString
              else typeString.substring(typeString.lastIndexOf(".")+1, typeString.length)
            val foundTypes: Seq[LGType] =  if (!typeString.contains(".")) {
              // An unqualified name is searched in every package, and the first package in
              // sequence order that has it wins.
              typePackages.flatMap(tp => tp.getType(typeToSearch))
            } else {
              val prefix = typeString.substring(0,typeString.lastIndexOf("."))
              // A qualified name looks only in the package whose name equals the whole prefix.
              typePackages.find(tp => tp.name == prefix).flatMap(tp => tp.getType(typeToSearch)).toSeq
            }
            foundTypes.headOption match
              case Some(t) => Right(t)
              case None => Left(List("UnknownType: " + typeString + " / " + typeToSearch + " - no basic type"))
        }
      }
    }
  }
}

/**
 * Top type: isA accepts any type against it, and commonTypeInPair falls back to it.
 */
object AnyType extends LGType{
  override val name = "Any"
}

/**
 * Bottom type: commonType returns it for no alternatives, commonTypeInPair drops it in favour of
 * the other side, and isA treats it as a subtype in most cases.
 */
object NothingType extends LGType {
  override val name = "Nothing"
}

/**
 * Parent of the built-in scalar types, which is what isBasicType and canBeAttributeType test for.
 */
sealed abstract class BasicTypeC extends LGType

object BasicTypeC {

  /**
   * The ten concrete basic types; AnyNumber is not among them.
   */
  val allBasicTypes: List[BasicTypeC] =
    List(TextType, CharType, BooleanType,
      IntType, LongType, BigIntType,
      DoubleType, BigDecimalType, LocalDateType,
      LocalDateTimeType)
}

object TextType extends BasicTypeC{
  override val name = "Text"
}

object CharType extends BasicTypeC{
  override val name = "Char"
}

object BooleanType extends BasicTypeC {
  override val name = "Boolean"
}

/**
 * Numeric family that isNumericType tests for; it includes the abstract AnyNumber as well as the
 * concrete number types.
 */
sealed abstract class NumericExt extends BasicTypeC

/**
 * Printed as AnyNumber. Mixing it with another numeric keeps AnyNumber, and commonTypeInPair
 * returns it for two different numerics.
 */
case object NumericType extends NumericExt {
  override val name = "AnyNumber"
}

case object IntType extends NumericExt{
  override val name = "Integer"
}

case object LongType extends NumericExt{
  override val name = "Long"
}

case object BigIntType extends NumericExt{
  override val name = "BigInteger"
}

/**
 * Printed as Number, the source spelling string2BasicType maps to this type.
 */
case object DoubleType extends NumericExt{
  override val name = "Number"
}

case object BigDecimalType extends NumericExt {
  override val name = "BigDecimal"
}  

case object LocalDateType extends BasicTypeC{
  override val name = "Date"
}

case object LocalDateTimeType extends BasicTypeC{
  override val name = "DateTime"
}

/**
 * Stands for a type variable with an upper bound; it is what makes containing types report
 * isParameterized, and isA checks against its bound.
 */
final case class TypeParam(tag:String, upperBound: LGType = AnyType) extends LGType {
  override val name = s"TypeParam[$tag<${upperBound.name}]"

  override def isParameterized: Boolean = true
}

object UnitType extends LGType {
  override def name = "Unit"
}

/**
 * name uses each parameter's name, while toString uses each parameter's toString and adds an "[X]"
 * prefix when parameterized.
 */
final case class FunctionType(paramTypes: List[LGType], returnType:LGType) extends LGType{

  override def name: String = "(" + paramTypes.map(_.name).mkString(", ") + ") => " + returnType.name

  override def toString: String = {
    if(isParameterized){
      "[X" + "](" + paramTypes.map(_.toString).mkString(", ") + ") => " + returnType
    }
    else {
      "(" + paramTypes.map(_.toString).mkString(", ") + ") => " + returnType
    }
  }
  
  /**
   * Only parameter types count; a type parameter appearing only in the return type leaves this
   * false.
   */
  override def isParameterized: Boolean = paramTypes.exists(_.isParameterized)
}

/**
 * min and max bound the element count, with Long.MaxValue meaning unbounded.
 */
sealed abstract class CollectionTypeC extends LGType {
  def elementType:LGType

  def min:Long

  def max:Long

}

/**
 * Holds zero or one element.
 */
final case class OptionType(elementType:LGType) extends CollectionTypeC{
  override val name = "Option[" + elementType.name + "]"

  override def isParameterized: Boolean = elementType.isParameterized

  override def min: Long = 0

  override def max: Long = 1
}

/**
 * Always exactly one element; toListType and toSetType turn it into non-empty shapes.
 */
final case class SomeType(elementType:LGType) extends CollectionTypeC{
  override val name = "Some[" + elementType.name + "]"

  override def isParameterized: Boolean = elementType.isParameterized

  override def min: Long = 1

  override def max: Long = 1
}

/**
 * Common parent of List and NEList, used by commonType to widen mixed lists to List.
 */
sealed abstract class ASeq extends CollectionTypeC

final case class SeqType(elementType:LGType) extends ASeq{
  /**
   * Printed as List[...], the same spelling typeFromString parses.
   */
  override val name = "List["+elementType.name+"]"

  override def isParameterized: Boolean = elementType.isParameterized

  override def min: Long = 0

  override def max: Long = Long.MaxValue
}

/**
 * A list known to hold at least one element.
 */
final case class NESeqType(elementType:LGType) extends ASeq{
  override val name = "NEList["+elementType.name+"]"

  override def isParameterized: Boolean = elementType.isParameterized

  override def min: Long = 1

  override def max: Long = Long.MaxValue
}

/**
 * Common parent of Set and NESet; toSetType returns any of them unchanged.
 */
sealed abstract class ASet extends CollectionTypeC

final case class SetType(elementType:LGType) extends ASet{
  override val name = "Set["+elementType.name+"]"

  override def isParameterized: Boolean = elementType.isParameterized

  override def min: Long = 0

  override def max: Long = Long.MaxValue
}

final case class NESetType(elementType:LGType) extends ASet{
  override val name = "NESet["+elementType.name+"]"

  override def isParameterized: Boolean = elementType.isParameterized

  override def min: Long = 1

  override def max: Long = Long.MaxValue
}

/**
 * elementType is the value type; the printed name has no space after the comma.
 */
final case class DictType(keyType:LGType, elementType:LGType) extends CollectionTypeC {
  override val name = "Dict[" + keyType.name + "," + elementType.name + "]"

  override def isParameterized: Boolean = keyType.isParameterized || elementType.isParameterized

  override def min: Long = 0

  override def max: Long = Long.MaxValue
}

final case class TupleType(types: Seq[LGType]) extends LGType {
  override val name: String = "(" + types.map(_.name).mkString(",") + ")"

  /**
   * Arity of the tuple; isA and canBeEqual require equal arity.
   */
  def size: Int = types.size

  /**
   * Zero-based position lookup into the element types.
   */
  def nthType(n: Int): LGType = types(n)

  override def isParameterized: Boolean = types.exists(_.isParameterized)
}

object TupleType {
  /**
   * Builds a tuple from one or more types listed directly, e.g. TupleType(TextType, IntType).
   */
  def apply(aType: LGType, types: LGType*): TupleType = TupleType(aType +: types)
}

// user defined types that live inside a package
abstract class DefinedTypeC extends LGType {
  /**
   * Owning package; the printed name of each such type is the package name, a dot, then its own
   * name.
   */
  def pack: LuegoPackage

  def name: String
}

/**
 * Three flag sets control operations: opsWithin for values of the same type, opsWithUnderlying for
 * mixing with the underlying type (equality, ordering, arithmetic), and
 * unaryOps.implicitConversion for isA and supportsImplicitConversion.
 */
abstract class CustomOpsTypeC extends DefinedTypeC {
  def pack: LuegoPackage

  def name: String

  def opsWithUnderlying: OpsWithUnderlying

  def opsWithin: OpsWithin

  def unaryOps: UnaryOps
}

/**
 * Because values is an Array, case-class equality compares it by reference, so two enums are equal
 * only when they share the same array.
 */
final case class StringEnumType(pack: LuegoPackage, enumName: String, ordered: Boolean, values: Array[String]) extends CustomOpsTypeC {
  override val name = pack.name + "." + enumName

  def contains(v: String): Boolean = values.contains(v)

  /**
   * Position in declaration order, or -1 when v is not a member.
   */
  def indexOf(v: String): Int = values.indexOf(v)

  override def isParameterized: Boolean = false

  /**
   * Equality with Text is allowed but ordering with Text is not, and ordering within the enum
   * follows the ordered flag.
   */
  override def opsWithUnderlying: OpsWithUnderlying = OpsWithUnderlying(eq = true, order = false, inherent = true)

  override def opsWithin: OpsWithin = OpsWithin(assign = true, eq = true, order = ordered, inherent = true)

  override def unaryOps: UnaryOps = UnaryOps(underlying = true, implicitConversion = false, constructor = false, conversionToText = true)

  def valuesString(): String = values.toSeq.mkString(", ")
}

object StringEnumType {
  /**
   * Builds an unordered enum; use OrderedEnumType to set the flag.
   */
  def apply(pack: LuegoPackage, enumName: String, values: String*): StringEnumType = {
    new StringEnumType(pack, enumName, false, values.toArray)
  }

  def apply(pack: LuegoPackage, enumName: String, values: Array[String]): StringEnumType = {
    new StringEnumType(pack, enumName, false, values)
  }
}

object OrderedEnumType {
  /**
   * Not a separate type: builds a StringEnumType with the given ordered flag.
   */
  def apply(pack: LuegoPackage, enumName: String, ordered: Boolean, values: String*): StringEnumType = {
    new StringEnumType(pack, enumName, ordered, values.toArray)
  }

  def apply(pack: LuegoPackage, enumName: String, ordered: Boolean, values: Array[String]): StringEnumType = {
    new StringEnumType(pack, enumName, ordered, values)
  }
}

final case class PredicateDef(varId: String, source: String, predicateExp: Exp)

/**
 * Unlike the other custom types, whose flags are fixed, a wrapper takes all three flag sets from
 * its constructor.
 */
final case class WrapperType(pack: LuegoPackage, wtName: String, underlying: BasicTypeC, predicateOpt: Option[PredicateDef], opsWithUnderlying: OpsWithUnderlying, opsWithin: OpsWithin, unaryOps: UnaryOps) extends CustomOpsTypeC {
  override val name = pack.name + "." + wtName

  override def isParameterized: Boolean = false
}

final case class ConstrainedTextType(pack: LuegoPackage, cttName: String, minLengthOpt: Option[Int], maxLengthOpt: Option[Int], regexOpt: Option[String]) extends CustomOpsTypeC {
  override val name = pack.name + "." + cttName

  /**
   * Each absent limit passes. The regex must match the whole string, as String.matches requires,
   * and length counts UTF-16 units. Example: min 2, max 4, no regex accepts "abc" but not "a".
   */
  def accepts(s: String): Boolean = {
    val regexCond = regexOpt.forall { regex => s.matches(regex) }
    val minCond = minLengthOpt.forall { minLength => minLength <= s.length }
    val maxCond = maxLengthOpt.forall { maxLength => s.length <= maxLength }
    regexCond && minCond && maxCond
  }

  override def isParameterized: Boolean = false

  /**
   * Equality with Text is allowed but ordering with Text is not, while ordering among its own
   * values is.
   */
  override def opsWithUnderlying: OpsWithUnderlying = OpsWithUnderlying(eq = true, order = false, inherent = true)

  override def opsWithin: OpsWithin = OpsWithin(assign = true, eq = true, order = true, inherent = true)

  override def unaryOps: UnaryOps = UnaryOps(underlying = true, implicitConversion = false, constructor = false, conversionToText = true)
}

/**
 * exclusive makes the bound strict, so > or < replaces >= or <=.
 */
final case class NumBound(value: BigDecimal, exclusive: Boolean)

final case class ConstrainedNumType(pack: LuegoPackage, cntName: String, underlying: NumericExt, minOpt: Option[NumBound], maxOpt: Option[NumBound], stepOpt: Option[BigDecimal]) extends CustomOpsTypeC {
  override val name = pack.name + "." + cntName

  /**
   * Every numeric kind is converted to BigDecimal before the checks. The step is measured from the
   * min bound's value, or from 0 without one. Example: inclusive min 1 with step 2 accepts 5 since
   * (5 - 1) % 2 = 0, and rejects 4.
   */
  def accepts(v: Int | Long | Double | BigInt | BigDecimal): Boolean = {
    v match {
      case iv: Int =>
        val minSat = minOpt.fold(true) { lb =>
          if (lb.exclusive) (iv: BigDecimal) > lb.value else (iv: BigDecimal) >= lb.value
        }
        val maxSat = maxOpt.fold(true) { ub =>
          if (ub.exclusive) (iv: BigDecimal) < ub.value else (iv: BigDecimal) <= ub.value
        }
        val stepSat = stepOpt.fold(true) { step =>
          val origin: BigDecimal = minOpt.fold(BigDecimal(0)) {
            _.value
          }
          (BigDecimal(iv) - origin) % step == 0
        }
        minSat && maxSat && stepSat
      case lv: Long =>
        val minSat = minOpt.fold(true) { lb =>
          if (lb.exclusive) (lv: BigDecimal) > lb.value else (lv: BigDecimal) >= lb.value
        }
        val maxSat = maxOpt.fold(true) { ub =>
          if (ub.exclusive) (lv: BigDecimal) < ub.value else (lv: BigDecimal) <= ub.value
        }
        val stepSat = stepOpt.fold(true) { step =>
          val origin: BigDecimal = minOpt.fold(BigDecimal(0)) {
            _.value
          }
          (BigDecimal(lv) - origin) % step == 0
        }
        minSat && maxSat && stepSat
      // Doubles go through Scala's BigDecimal conversion, which uses the double's decimal
      // rendering, so 0.3 stays 0.3 for the step test.
      case dv: Double =>
        val minSat = minOpt.fold(true) { lb =>
          if (lb.exclusive) (dv: BigDecimal) > lb.value else (dv: BigDecimal) >= lb.value
        }
        val maxSat = maxOpt.fold(true) { ub =>
          if (ub.exclusive) (dv: BigDecimal) < ub.value else (dv: BigDecimal) <= ub.value
        }
        val stepSat = stepOpt.fold(true) { step =>
          val origin: BigDecimal = minOpt.fold(BigDecimal(0)) {
            _.value
          }
          (BigDecimal(dv) - origin) % step == 0
        }
        minSat && maxSat && stepSat
      case biv: BigInt =>
        val minSat = minOpt.fold(true) { lb =>
          if (lb.exclusive) BigDecimal(biv) > lb.value else BigDecimal(biv) >= lb.value
        }
        val maxSat = maxOpt.fold(true) { ub =>
          if (ub.exclusive) BigDecimal(biv) < ub.value else BigDecimal(biv) <= ub.value
        }
        val stepSat = stepOpt.fold(true) { step =>
          val origin: BigDecimal = minOpt.fold(BigDecimal(0)) {
            _.value
          }
          (BigDecimal(biv) - origin) % step == 0
        }
        minSat && maxSat && stepSat
      case bdv: BigDecimal =>
        val minSat = minOpt.fold(true) { lb =>
          if (lb.exclusive) bdv > lb.value else bdv >= lb.value
        }
        val maxSat = maxOpt.fold(true) { ub =>
          if (ub.exclusive) bdv < ub.value else bdv <= ub.value
        }
        val stepSat = stepOpt.fold(true) { step =>
          val origin: BigDecimal = minOpt.fold(BigDecimal(0)) {
            _.value
          }
          (bdv - origin) % step == 0
        }
        minSat && maxSat && stepSat
    }
  }

  override def isParameterized: Boolean = false

  /**
   * Ordering with the underlying type is allowed here, which lets canBeCompared reach other
   * numerics through it.
   */
  override def opsWithUnderlying: OpsWithUnderlying = OpsWithUnderlying(eq = true, order = true, inherent = true)

  override def opsWithin: OpsWithin = OpsWithin(assign = true, eq = true, order = true, inherent = true)

  override def unaryOps: UnaryOps = UnaryOps(underlying = true, implicitConversion = false, constructor = false, conversionToText = true)
}

// object types
abstract class ObjType extends DefinedTypeC {
  /**
   * Name index for attributes; allMembers keeps every member in insertion order, and each add
   * method updates the index and the list together.
   */
  protected val attributeMap: mutable.HashMap[String, NamedAttribute] =
    mutable.HashMap()
  val derivedMemberMap: mutable.HashMap[String, DerivedMember] = mutable.HashMap()
  protected val allMembers: ListBuffer[AbstractMember] = new ListBuffer[AbstractMember]()
  /**
   * Holds the variable id and expression set by setPredicate; None until set, and a later call
   * replaces it.
   */
  var consPostcondition:Option[(String, Exp)] = None

  override def isParameterized: Boolean = false

  def isAbstract: Boolean

  def isConcrete: Boolean
  
  def setPredicate(varId: String, predicate: Exp): Unit = {
    consPostcondition = Some((varId, predicate))
  }

  /**
   * Returns the live buffer, so changes made by the caller change this type's member list.
   */
  def getMembers: ListBuffer[AbstractMember] = allMembers

  def getAllMembers: ListBuffer[AbstractMember]

  def getAttribute(name: String): Option[NamedAttribute]

  def getAttributes: ListBuffer[NamedAttribute]

  def allAttributes: ListBuffer[NamedAttribute]

  def getDerivedMembers: ListBuffer[DerivedMember]

  def getDerivedMember(name: String): Option[DerivedMember]

  def requiredMembers: ListBuffer[AbstractMember]

  def memberNameUsed(name: String): Boolean

  def getMember(name: String): Option[AbstractMember]

  def addMember(m: AbstractMember): Option[AbstractMember]

  /**
   * Rejects a used name before checking the type. Both failures come back as Left messages, while
   * success records the new attribute in the map and the list.
   */
  def addAttribute(name: String,
                   elementType: LGType,
                   multiplicity: Multiplicity = One,
                   required: Boolean = false): Either[String, NamedAttribute] = {
    if (!memberNameUsed(name)) {
      if (LGType.canBeAttributeType(elementType)) {
        val newAttr = NamedAttribute(name, elementType, multiplicity, required)
        attributeMap.put(name, newAttr)
        allMembers.append(newAttr)
        Right(newAttr)
      }
      else {
        Left("Wrong type for attribute" + name + ": " + elementType)
      }
    }
    else {
      Left("Attribute " + name + " already exists on " + this.name)
    }
  }

  /**
   * Unlike the other overload, this one skips the attribute-type check and signals a name clash
   * with None.
   */
  def addAttribute(att: NamedAttribute): Option[NamedAttribute] = {
    if (!memberNameUsed(att.name)) {
      attributeMap.put(att.name, att)
      allMembers.append(att)
      Some(att)
    }
    else {
      None
    }
  }

  /**
   * Removes by name from the map and by equality from the list.
   */
  def removeAttribute(namedAttribute: NamedAttribute): Unit = {
    attributeMap.remove(namedAttribute.name)
    allMembers -= namedAttribute
  }

  def addDerivedMember(dmember: DerivedMember): Option[DerivedMember] = {
    if (!memberNameUsed(dmember.name)) {
      derivedMemberMap.put(dmember.name, dmember)
      allMembers.append(dmember)
      Some(dmember)
    }
    else None
  }
}

final case class StructType private(pack: LuegoPackage, sName: String) extends ObjType {
  override val name = pack.name + "." + sName

  override def isConcrete: Boolean = true

  override def isAbstract: Boolean = false

  /**
   * Structs have no parent, so their own list is the full member list.
   */
  override def getAllMembers: ListBuffer[AbstractMember] = allMembers

  override def getAttribute(name: String): Option[NamedAttribute] = attributeMap.get(name)

  /**
   * Filters the ordered list, so attributes come back in the order they were added.
   */
  override def getAttributes: ListBuffer[NamedAttribute] = {
    allMembers.collect { case a: NamedAttribute => a }
  }

  override def allAttributes: ListBuffer[NamedAttribute] = this.getAttributes

  override def getDerivedMembers: ListBuffer[DerivedMember] = {
    allMembers.collect { case d: DerivedMember => d }
  }

  override def getDerivedMember(name: String): Option[DerivedMember] = derivedMemberMap.get(name)

  override def requiredMembers: ListBuffer[AbstractMember] = {
    allMembers.filter(m => m.required)
  }

  /**
   * Attributes are looked up before derived members.
   */
  override def getMember(name: String): Option[AbstractMember] = {
    attributeMap.get(name).orElse(derivedMemberMap.get(name))
  }

  /**
   * The member is appended before its kind is checked, so any other kind ends up in the list while
   * the call still returns None.
   */
  override def addMember(m: AbstractMember): Option[AbstractMember] = {
    if (!memberNameUsed(m.name)) {
      allMembers.append(m)
      m match {
        case ana: NamedAttribute => {
          attributeMap.put(ana.name, ana)
          Some(ana)
        }
        case dm: DerivedMember => {
          derivedMemberMap.put(dm.name, dm)
          Some(dm)
        }
        case _ => None
      }
    }
    else None
  }

  /**
   * Names are unique across attributes and derived members only.
   */
  override def memberNameUsed(name: String): Boolean = {
    attributeMap.contains(name) || derivedMemberMap.contains(name)
  }

}

object StructType {
  def apply(pack: LuegoPackage, sName: String) = new StructType(pack, sName)
}

/**
 * Root of every object type in isA, and the result when entities share no common ancestor.
 */
object BaseObjectType extends LGType {
  override val name: String = "Object"

  override def isParameterized: Boolean = false

}

/**
 * The constructor is private so that creation goes through the companion, which links the new
 * entity into its parent. Equality covers pack, name and parent only, not the mutable member maps.
 */
final case class EntityType private(pack: LuegoPackage, eName: String, parent: Option[EntityType] = None) extends ObjType {
  override val name = pack.name + "." + eName
  /**
   * Filled by the companion's apply; it alone decides isConcrete and isAbstract.
   */
  val subTypes: ListBuffer[EntityType] = ListBuffer[EntityType]()
  val hasRelationshipMap: mutable.HashMap[String, DirectRelationshipType] =
    mutable.HashMap()
  val usesRelationshipMap: mutable.HashMap[String, DirectRelationshipType] =
    mutable.HashMap()
  /**
   * Types of abstract attributes by name; getMember falls back to these when no real member is
   * found.
   */
  val abstractDefs: mutable.HashMap[String, LGType] = mutable.HashMap()

  override def isParameterized: Boolean = false

  /**
   * Collects the leaves below this type depth-first, skipping abstract types in between: with A
   * over B and C and C over D, A gives [B, D].
   */
  def concreteSubTypes: List[EntityType] = {
    subTypes.toList.flatMap { st => if (st.isConcrete) st :: Nil else st.concreteSubTypes }
  }

  /**
   * Concreteness is structural: adding the first subtype turns a type abstract.
   */
  override def isConcrete: Boolean = subTypes.isEmpty

  override def isAbstract: Boolean = subTypes.nonEmpty

  /**
   * Checks this level only, so a subtype may reuse an ancestor's member name, and getMember then
   * finds the subtype's member first.
   */
  def memberNameUsed(name: String): Boolean = {
    attributeMap.contains(name) || derivedMemberMap.contains(name) || hasRelationshipMap.contains(name) || usesRelationshipMap.contains(name)
  }

  /**
   * Looks locally first, then up the chain; abstract attributes are not in attributeMap, so this
   * does not find them.
   */
  override def getAttribute(name: String): Option[NamedAttribute] = attributeMap.get(name).orElse(parent.flatMap(p => p.getAttribute(name)))

  override def getAttributes: ListBuffer[NamedAttribute] = {
    allMembers.collect { case a: NamedAttribute => a }
  }

  override def getDerivedMembers: ListBuffer[DerivedMember] = {
    allMembers.collect { case d: DerivedMember => d }
  }

  /**
   * Own members come first, then ancestors'; with a parent the result is a new buffer, without one
   * it is the live list.
   */
  override def getAllMembers: ListBuffer[AbstractMember] = {
    parent match {
      case None => allMembers
      case Some(par) => allMembers ++ par.getAllMembers
    }
  }

  override def allAttributes: ListBuffer[NamedAttribute] = {
    parent match {
      case None => this.getAttributes
      case Some(par) => this.getAttributes ++ par.allAttributes
    }
  }

  def allDerivedMembers: ListBuffer[DerivedMember] = {
    parent match {
      case None => this.getDerivedMembers
      case Some(par) => this.getDerivedMembers ++ par.allDerivedMembers
    }
  }

  /**
   * Own required members come first, then those inherited up the chain.
   */
  def requiredMembers: ListBuffer[AbstractMember] = {
    parent match {
      case None =>
        allMembers.filter(m => m.required)
      case Some(par) =>
        allMembers.filter(m => m.required) ++ par.requiredMembers
    }
  }

  /**
   * The attribute goes only into abstractDefs and the list, so getAttribute misses it while
   * getMember resolves it as a required attribute built from abstractDefs.
   */
  def addAbstractAttr(name: String,
                      attrType: LGType): Either[String, NamedAttribute] = {
    if (!memberNameUsed(name)) {
      abstractDefs += (name -> attrType)
      val newAttr = NamedAttribute(name, attrType, One, false, true)
      allMembers.append(newAttr)
      Right(newAttr)
    }
    else {
      Left("Attribute " + name + " already exists on " + this.name)
    }
  }

  /**
   * The same as addAttribute for a wrapper type, except that failure is reported as None.
   */
  def addWrappedTypeAttr(name: String,
                         attrType: WrapperType,
                         multiplicity: Multiplicity = One,
                         required: Boolean = false): Option[NamedAttribute] = {
    if (!memberNameUsed(name)) {
      val newAttr = NamedAttribute(name, attrType, multiplicity, required)
      attributeMap.put(name, newAttr)
      allMembers.append(newAttr)
      Some(newAttr)
    }
    else {
      None
    }
  }

  /**
   * Relationships are filed by relType, and one that is neither Has nor Uses goes into the list
   * alone.
   */
  def addMember(m: AbstractMember): Option[AbstractMember] = {
    if (!memberNameUsed(m.name)) {
      allMembers.append(m)
      m match {
        case ana: NamedAttribute =>
          attributeMap.put(ana.name, ana)
        case dm: DerivedMember =>
          derivedMemberMap.put(dm.name, dm)
        case dbt: DirectRelationshipType =>
          if (dbt.relType == Has) hasRelationshipMap.put(dbt.name, dbt)
          else if (dbt.relType == Uses) usesRelationshipMap.put(dbt.name, dbt)
      }
      Some(m)
    }
    else {
      None
    }
  }

  /**
   * Order: this level, then ancestors, then this level's abstract defs, so an ancestor's concrete
   * member outranks a local abstract one of the same name.
   */
  override def getMember(name: String): Option[AbstractMember] = {
    getMemberAtThisLevel(name)
      .orElse(parent.flatMap(_.getMember(name)))
      .orElse(abstractDefs.get(name).map(t => NamedAttribute(name, t, One, required = true)))
  }

  private def getMemberAtThisLevel(name: String): Option[AbstractMember] = {
    attributeMap.get(name)
      .orElse(derivedMemberMap.get(name))
      .orElse(getDirectRelationshipAtThisLevel(name))
  }

  override def getDerivedMember(name: String): Option[DerivedMember] = {
    derivedMemberMap.get(name) match {
      case Some(dm) => Some(dm)
      case None => parent.flatMap(_.getDerivedMember(name))
    }
  }

  def getDirectRelationshipAtThisLevel(name: String): Option[DirectRelationshipType] = {
    hasRelationshipMap.get(name).orElse(usesRelationshipMap.get(name))
  }

  /**
   * At each level Has relationships are checked before Uses, then the search moves to the parent.
   */
  def getDirectRelationship(name: String): Option[DirectRelationshipType] = {
    getDirectRelationshipAtThisLevel(name).orElse(parent.flatMap(p => p.getDirectRelationship(name)))
  }

  /**
   * Comes from the ordered list, so relationships are returned in the order they were added.
   */
  def getRelationships: ListBuffer[RelationshipType] = {
    allMembers.collect { case rt: RelationshipType => rt }
  }

  /**
   * Per level, order follows hash-map iteration rather than insertion; own relationships come
   * before inherited ones.
   */
  def allHasRelationships: Seq[DirectRelationshipType] = {
    parent match {
      case None => hasRelationshipMap.values.toList
      case Some(par) => hasRelationshipMap.values.toList ++ par.allHasRelationships
    }
  }

  def allUsesRelationships: Seq[DirectRelationshipType] = {
    parent match {
      case None => usesRelationshipMap.values.toList
      case Some(par) => usesRelationshipMap.values.toList ++ par.allUsesRelationships
    }
  }

  def allRelationships: ListBuffer[RelationshipType] = {
    parent match {
      case None => this.getRelationships
      case Some(par) => this.getRelationships ++ par.allRelationships
    }
  }

  /**
   * Makes this entity the source. Any relationshipType other than Has produces a Uses
   * relationship, and None is returned when the name is taken.
   */
  def addRelationship(name: String,
                      relationshipType: RelationshipEnumType,
                      destinationMultiplicity: Multiplicity,
                      destination: ObjType,
                      required: Boolean = false): Option[RelationshipType] = {
    if (!memberNameUsed(name)) {
      val newRel: DirectRelationshipType =
        if (relationshipType == Has) {
          DirectHasRelationshipType(
            name,
            this,
            destinationMultiplicity,
            destination,
            required
          )
        }
        else {
          DirectUsesRelationshipType(
            name,
            this,
            destinationMultiplicity,
            destination,
          required
          )
        }
      if (relationshipType == Has) {
        hasRelationshipMap.put(name, newRel)
      }
      else {
        usesRelationshipMap.put(name, newRel)
      }
      allMembers.append(newRel)
      Some(newRel)
    }
    else
      None

  }

  /**
   * A relationship with a taken name is ignored, and the None in the else branch is discarded
   * since the method returns Unit.
   */
  def addRelationship(rel: DirectRelationshipType): Unit = {
    if (!memberNameUsed(rel.name)) {
      if (rel.relType == Has) hasRelationshipMap.put(rel.name, rel)
      else if (rel.relType == Uses) usesRelationshipMap.put(rel.name, rel)
      allMembers.append(rel)
    }
    else None
  }

  /**
   * Anything whose relType is not Has is removed from the Uses map.
   */
  def removeRelationship(rel: DirectRelationshipType): Unit = {
    allMembers -= rel
    if (rel.relType == Has) hasRelationshipMap.remove(rel.name)
    else usesRelationshipMap.remove(rel.name)
  }

}

object EntityType {
  /**
   * The only way to build an entity. A parent gains the new entity in its subTypes, so it becomes
   * abstract from then on: EntityType(p, "Car", Some(vehicle)) turns vehicle abstract.
   */
  def apply(pack: LuegoPackage, eName: String, parentBET: Option[EntityType] = None) = {
    val bet = new EntityType(pack, eName, parentBET)
    parentBET.foreach { parent =>
      parent.subTypes += bet
    }
    bet
  }
}

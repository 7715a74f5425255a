/*
 * Decides whether a runtime value conforms to a language type by matching first on the type and
 * then on the value's runtime class. One recursive method descends through optional, sequence,
 * non-empty sequence, tuple, constrained and wrapper types until it reaches a leaf check. A
 * wrapper's predicate is run by a single shared interpreter, with the value bound to the
 * predicate's variable inside a default system context. Types or shapes with no matching case
 * print a diagnostic line and are rejected.
 */
package luego.runtime.values

import luego.runtime.NumericOperations.{smaller, smallerOrEqual}
import luego.runtime.interpret.{NoContext, LuegoInterpreter, ParamRuntimeContext, SystemRuntimeContext, SystemVars}
import luego.runtime.results.Known
import luego.types._
import java.time.{LocalDate, LocalDateTime}

object HasType {

  /**
   * Built once and reused for every predicate check; the runtime context is supplied per call
   * through the `using` argument rather than fixed here.
   */
  private val interpreter = new LuegoInterpreter(NoContext, null, null)
  def valueHasType(inst: Any, t:LGType): Boolean = {
    t match {
      case TextType => inst.isInstanceOf[String]
      case e:StringEnumType =>
        inst match {
          // An enum value must carry exactly this enum type, while a bare string passes if it is
          // one of the enum's listed values.
          case EnumVal(enumType, _) => enumType == e
          case s:String => e.values.contains(s)
          case _ => false
        }
      case BooleanType => inst.isInstanceOf[Boolean]
      case IntType => inst.isInstanceOf[Int]
      // Widening goes one way only: an Int such as 5 passes LongType, but 5L fails IntType.
      case LongType => inst.isInstanceOf[Long] || inst.isInstanceOf[Int]
      // Int and Long are also accepted as Double, but BigDecimal and BigInt are not.
      case DoubleType => inst.isInstanceOf[Double] || inst.isInstanceOf[Int] || inst.isInstanceOf[Long]
      case BigDecimalType => inst.isInstanceOf[BigDecimal]
      case BigIntType => inst.isInstanceOf[BigInt]
      case LocalDateType => inst.isInstanceOf[LocalDate]
      case LocalDateTimeType => inst.isInstanceOf[LocalDateTime]
      case ctt: ConstrainedTextType => inst match {case s:String => ctt.accepts(s) case _ => false}
      case cnt: ConstrainedNumType =>
        // The underlying type's check is computed before the numeric guard, but its result is only
        // used once the value is known to be numeric.
        val underlyingCond = valueHasType(inst, cnt.underlying)
        // Bounds are compared only for the five numeric classes; any other value is rejected
        // before `smaller` or `smallerOrEqual` sees it.
        if (!inst.isInstanceOf[Int] && !inst.isInstanceOf[Double] && !inst.isInstanceOf[Long] && !inst.isInstanceOf[BigDecimal] && !inst.isInstanceOf[BigInt]) {
          false
        } else {
          // A missing bound always passes. With a minimum of 0, a value of 0 fails when the bound
          // is exclusive, because smaller(0, 0) is false, and passes when it is inclusive.
          val minOk = cnt.minOpt.fold(true)(min => if (min.exclusive) smaller(min.value, inst) else smallerOrEqual(min.value, inst))
          val maxOk = cnt.maxOpt.fold(true)(max => if (max.exclusive) smaller(inst, max.value) else smallerOrEqual(inst, max.value))
          underlyingCond && minOk && maxOk
        }

      // Only the underlying type and the optional predicate of the wrapper take part in the check.
      case WrapperType(_, _, c, pred, _, _, _) =>
        pred match {
          case None => valueHasType(inst, c)
          case Some(PredicateDef(varId, _, predicateExp)) =>
            // the value must fit the underlying type and satisfy the predicate, evaluated with the value bound to varId
            valueHasType(inst, c) && {
              val context = SystemRuntimeContext(SystemVars.default)
              // Any outcome other than a known Boolean, such as an unknown result or a non-Boolean
              // value, counts as a failed predicate.
              val result = interpreter.evaluate(predicateExp)(using ParamRuntimeContext(context, varId -> inst))
              result match {
                case Known(res: Boolean) => res
                case _ => false
              }
            }
          // Any other predicate form prints the diagnostic and rejects the value.
          case _ =>
            println(s"No type match. atype = $t vs instance = $inst of class = ${inst.getClass.getName}")
            false
        }
      case st:StructType =>
        inst match {
          // Struct values match only when their struct type equals the target; the fields are not
          // inspected.
          case sv: StructVal => sv.structType == st
          case _ => false
        }
      case et : EntityType =>
        inst match {
          // The value's own entity type is passed first and the target second, so the answer
          // depends on how LGType.isA relates the two.
          case ev: EntityVal => LGType.isA(ev.entityType, et)
          case _ => false
        }
      case OptionType(eltType) =>
        inst match {
          // None fits an optional of any element type.
          case None => true
          // These pairs require exact classes; Some(3) against LongType misses them and falls
          // through to the recursive call, which still accepts an Int as Long.
          case Some(o) => (o, eltType) match {
            case (s:String, TextType) => true
            case (b:Boolean, BooleanType) => true
            case (d:Double, DoubleType) => true
            case (i:Int, IntType) => true
            case (l:Long, LongType) => true
            case (bi:BigInt, BigIntType) => true
            case (bd:BigDecimal, BigDecimalType)  => true
            case (ld: LocalDate, LocalDateType) => true
            case (ldt:LocalDateTime, LocalDateTimeType) => true
            case (EnumVal(e, _), e2: StringEnumType) => e == e2
            case (s:String, e2: StringEnumType)=> e2.values.contains(s)
            case _ =>
              valueHasType(o, eltType)
          }
        }
      case SomeType(eltType) =>
        inst match {
          // Unlike OptionType, this type rejects None and accepts only a present value.
          case None => false
          case Some(o) => (o, eltType) match {
            case (s:String, TextType) => true
            case (b:Boolean, BooleanType) => true
            case (d:Double, DoubleType) => true
            case (i:Int, IntType) => true
            case (l:Long, LongType) => true
            case (bi:BigInt, BigIntType) => true
            case (bd:BigDecimal, BigDecimalType)  => true
            case (ld: LocalDate, LocalDateType) => true
            case (ldt:LocalDateTime, LocalDateTimeType) => true
            case (EnumVal(e, _), e2: StringEnumType) => e == e2
            case (s:String, e2: StringEnumType)=> e2.values.contains(s)
            case _ => valueHasType(o, eltType)
          }
        }
      // The expected container depends on the element type: primitive elements need an Array,
      // enums accept an Array or a List, and every other element type needs a List.
      case SeqType(eltType) =>
        eltType match {
          case IntType | DoubleType | BooleanType | LongType =>
            inst match {
              // primitive arrays: only the first element is inspected
              case a : Array[_] =>
                // An empty array passes for a possibly-empty sequence.
                a.isEmpty || (eltType match {
                  case BooleanType => a(0).isInstanceOf[Boolean]
                  case DoubleType => a(0).isInstanceOf[Double]
                  case IntType => a(0).isInstanceOf[Int]
                  case LongType => a(0).isInstanceOf[Long]
                  case _ => false
                })
              case _ => false
            }
          case e:StringEnumType =>
            inst match {
              // Array patterns test the array's runtime element class, so an Array[String] skips
              // this case and is checked against the enum's value names instead.
              case a: Array[EnumVal] =>
                a.forall(e1 => e1.enumType == e)
              case a:Array[String] =>
                a.forall(s => e.values.contains(s))
              // the value model (and ValueReadUJson) gives a List for a list of enum values
              case l: List[?] => l.forall(x => valueHasType(x, e))
              case _ => false
            }

          case _ =>
            inst match {
              case a: List[_] =>
                // An empty list passes, since forall on no elements is true; otherwise each
                // element is checked recursively.
                a.forall(inst => valueHasType(inst, eltType))
              case _ => false
            }
        }
      case NESeqType(eltType) =>
        eltType match {
          case IntType | DoubleType | BooleanType | LongType =>
            inst match {
              // primitive arrays: only the first element is inspected
              case a : Array[_] =>
                // Same checks as SeqType, except that an empty array or list is rejected.
                a.nonEmpty && (eltType match {
                  case BooleanType => a(0).isInstanceOf[Boolean]
                  case DoubleType => a(0).isInstanceOf[Double]
                  case IntType => a(0).isInstanceOf[Int]
                  case LongType => a(0).isInstanceOf[Long]
                  case _ => false
                })
              case _ => false
            }
          case e:StringEnumType =>
            inst match {
              case a: Array[EnumVal] =>
                a.nonEmpty && a.forall(e1 => e1.enumType == e)
              case a:Array[String] =>
                a.nonEmpty && a.forall(s => e.values.contains(s))
              case l: List[?] => l.nonEmpty && l.forall(x => valueHasType(x, e))
              case _ => false
            }

          case _ =>
            inst match {
              case a: List[_] =>
                a.nonEmpty && a.forall(inst => valueHasType(inst, eltType))
              case _ => false
            }
        }
      case TupleType(types) =>
        types match {
          // The value's tuple arity must equal the number of component types; a 3-tuple checked
          // against two types falls to false.
          case Seq(t1, t2) =>
            inst match {
              case (e1, e2) => valueHasType(e1, t1) && valueHasType(e2, t2)
              case _ => false
            }
          case Seq(t1, t2, t3) =>
            inst match {
              case (e1, e2, e3) => valueHasType(e1, t1) && valueHasType(e2, t2) && valueHasType(e3, t3)
              case _ => false
            }
          case Seq(t1, t2, t3, t4) =>
            inst match {
              case (e1, e2, e3, e4) => valueHasType(e1, t1) && valueHasType(e2, t2) && valueHasType(e3, t3) && valueHasType(e4, t4)
              case _ => false
            }
          case Seq(t1, t2, t3, t4, t5) =>
            inst match {
              case (e1, e2, e3, e4, e5) => valueHasType(e1, t1) && valueHasType(e2, t2) && valueHasType(e3, t3) && valueHasType(e4, t4) && valueHasType(e5, t5)
              case _ => false
            }
          case Seq(t1, t2, t3, t4, t5, t6) =>
            inst match {
              case (e1, e2, e3, e4, e5, e6) => valueHasType(e1, t1) && valueHasType(e2, t2) && valueHasType(e3, t3) && valueHasType(e4, t4) && valueHasType(e5, t5) && valueHasType(e6, t6)
              case _ => false
            }
          case Seq(t1, t2, t3, t4, t5, t6, t7) =>
            inst match {
              case (e1, e2, e3, e4, e5, e6, e7) => valueHasType(e1, t1) && valueHasType(e2, t2) && valueHasType(e3, t3) && valueHasType(e4, t4) && valueHasType(e5, t5) && valueHasType(e6, t6) && valueHasType(e7, t7)
              case _ => false
            }
          // Tuple types with fewer than two or more than seven components are not handled and are
          // rejected.
          case _ =>
            println(s"No type match. atype = $t vs instance = $inst of class = ${inst.getClass.getName}")
            false
        }
      // Any type not listed above is reported and rejected.
      case _ =>
        println(s"No type match. atype = $t vs instance = $inst of class = ${inst.getClass.getName}")
        false
    }
  }
}

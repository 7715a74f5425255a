/*
 * Converts a runtime value to JSON text, choosing the encoding from the declared LGType rather
 * than from the value's own class. toJSON writes scalars directly and unwraps constrained and
 * wrapper types to their underlying type. It recurses through element types for options,
 * sequences, sets, tuples, maps, structs and entities. Options become arrays of zero or one
 * element, and maps become arrays of tuple objects. Structs and entities carry their type name
 * under "LGType_"; entities also embed their has-relationship targets and list their
 * uses-relationship targets by location.
 */
package luego.runtime.values

import java.time.{LocalDate, LocalDateTime}

import luego.types._

class ValueWriteImpl(val dataModel: DataModel) extends ValueWrite {

  /**
   * The value must match t at runtime, because every branch casts with asInstanceOf: a mismatch
   * throws ClassCastException, and a type with no case here throws MatchError.
   */
  def toJSON(v: Any, t: LGType): String = {
    t match {
      case IntType           => v.asInstanceOf[Int].toString
      // Quotes, backslashes and control characters are escaped.
      case TextType          => ujson.write(ujson.Str(v.asInstanceOf[String]))
      case CharType          => ujson.write(ujson.Str(v.asInstanceOf[Char].toString))
      case BooleanType       => v.asInstanceOf[Boolean].toString
      case LongType          => v.asInstanceOf[Long].toString
      case DoubleType        => v.asInstanceOf[Double].toString
      // BigInt, BigDecimal and the java.time values are quoted strings of their toString text, so
      // BigInt(12) becomes "12" in quotes, and a LocalDate keeps its ISO form.
      case BigIntType        => s""""${v.asInstanceOf[BigInt]}""""
      case BigDecimalType    => s""""${v.asInstanceOf[BigDecimal]}""""
      case LocalDateType     => s""""${v.asInstanceOf[LocalDate]}""""
      case LocalDateTimeType => s""""${v.asInstanceOf[LocalDateTime]}""""

      // An enum value is written as its asString text inside quotes.
      case et: StringEnumType => s""""${v.asInstanceOf[EnumVal].asString}""""
      case tt: ConstrainedTextType =>
        toJSON(v, TextType)

      case cnt: ConstrainedNumType =>
        toJSON(v, cnt.underlying)

      case wt: WrapperType =>
        toJSON(v, wt.underlying)

      case ot: OptionType =>
        // Options are arrays so that None and Some stay distinct even when nested: None gives []
        // and Some(5) with IntType gives [5].
        v.asInstanceOf[Option[_]].fold("[]")(e => s"[${toJSON(e, ot.elementType)}]")

      case st: SomeType =>
        val some = v.asInstanceOf[Some[_]]
        s"[${toJSON(some.value, st.elementType)}]"

      case st: ASeq =>
        val s =
          // Int, Long, Double and Boolean elements are read from unboxed arrays, so Array(1,2)
          // gives [1,2]; any other element type is read from a Seq and each element is converted
          // recursively.
          if (LGType.isScalaPrimitiveType(st.elementType)) {
            st.elementType match {
              case IntType     => v.asInstanceOf[Array[Int]].mkString(",")
              case LongType    => v.asInstanceOf[Array[Long]].mkString(",")
              case DoubleType  => v.asInstanceOf[Array[Double]].mkString(",")
              case BooleanType => v.asInstanceOf[Array[Boolean]].mkString(",")
            }
          }
          else {
            val seq = v.asInstanceOf[Seq[_]]
            seq.map { v =>
              toJSON(v, st.elementType)
            }.mkString(",")
          }
        s"[$s]"

      case st: ASet =>
        // Elements appear in the set's own iteration order.
        val set = v.asInstanceOf[Set[_]]
        val setStrings = set.map { v =>
          toJSON(v, st.elementType)
        }.mkString(",")
        s"[$setStrings]"

      // A tuple becomes an object with keys "_1" to "_n", each value typed by the matching entry
      // of types; arities above 7 have no case.
      case TupleType(types) =>
        types.size match {
          case 0 => "{}"

          case 1 =>
            val tuple = v.asInstanceOf[Tuple1[_]]
            s"""{"_1":${toJSON(tuple._1, types.head)}}"""

          case 2 =>
            val tuple = v.asInstanceOf[Tuple2[_, _]]
            s"""{"_1":${toJSON(tuple._1, types.head)},"_2":${toJSON(tuple._2, types(1))}}"""

          case 3 =>
            val tuple = v.asInstanceOf[Tuple3[_, _, _]]
            s"""{"_1":${toJSON(tuple._1, types.head)},"_2":${toJSON(tuple._2, types(1))},"_3":${toJSON(tuple._3, types(2))}}"""

          case 4 =>
            val tuple = v.asInstanceOf[Tuple4[_, _, _, _]]
            s"""{"_1":${toJSON(tuple._1, types.head)},"_2":${toJSON(tuple._2, types(1))},"_3":${toJSON(
              tuple._3,
              types(2)
            )},"_4":${toJSON(tuple._4, types(3))}}"""

          case 5 =>
            val tuple = v.asInstanceOf[Tuple5[_, _, _, _, _]]
            s"""{"_1":${toJSON(tuple._1, types.head)},"_2":${toJSON(tuple._2, types(1))},"_3":${toJSON(
              tuple._3,
              types(2)
            )},"_4":${toJSON(tuple._4, types(3))},"_5":${toJSON(tuple._5, types(4))}}"""

          case 6 =>
            val tuple = v.asInstanceOf[Tuple6[_, _, _, _, _, _]]
            s"""{"_1":${toJSON(tuple._1, types.head)},"_2":${toJSON(tuple._2, types(1))},"_3":${toJSON(
              tuple._3,
              types(2)
            )},"_4":${toJSON(tuple._4, types(3))},"_5":${toJSON(tuple._5, types(4))},"_6":${toJSON(
              tuple._6,
              types(5)
            )}}"""

          case 7 =>
            val tuple = v.asInstanceOf[Tuple7[_, _, _, _, _, _, _]]
            s"""{"_1":${toJSON(tuple._1, types.head)},"_2":${toJSON(tuple._2, types(1))},"_3":${toJSON(
              tuple._3,
              types(2)
            )},"_4":${toJSON(tuple._4, types(3))},"_5":${toJSON(tuple._5, types(4))},"_6":${toJSON(
              tuple._6,
              types(5)
            )},"_7":${toJSON(tuple._7, types(6))}}"""
        }

      case DictType(keyType, elementType) =>
        val aMap = v.asInstanceOf[Map[_, _]]
        // Maps reuse the sequence path, so Map("a" -> 1) with text keys and int values gives
        // [{"_1":"a","_2":1}], and keys need not be strings.
        toJSON(aMap.toSeq, SeqType(TupleType(keyType, elementType)))

      case st: StructType =>
        val sv      = v.asInstanceOf[StructVal]
        // Each attribute's type is looked up in st, and .get throws if the value holds an
        // attribute that st does not declare.
        val members = for ((k, v) <- sv.attributeMap.toList) yield s""""$k":${toJSON(v, st.getAttribute(k).get.getType)}"""
        // Even an empty struct carries its type name, so the reader can still tell which struct it
        // was.
        if (members.isEmpty) {
          s"""{"LGType_":"${sv.structType.name}"}"""
        }
        else {
          s"""{"LGType_":"${sv.structType.name}",${members.mkString(",")}}"""
        }

      case _: EntityType =>
        val ev = v.asInstanceOf[EntityVal]
        val et = ev.entityType // the value's own type, maybe a subtype with more members
        val attributeStrings = for ((k, v) <- ev.attributeMap.toList) yield {
          s""""$k":${toJSON(v, et.getAttribute(k).get.getType)}"""
        }

        val hasRelationshipStrings = for {
          // A has-relationship is written once for each target that getRelationship yields, and it
          // is omitted when none is yielded. The List and Option patterns check only the
          // container, because element types are erased at runtime.
          rel    <- et.allHasRelationships
          target <- ev.getRelationship(rel.name)
        } yield {
          val builder = new StringBuilder
          builder.append(s""""${rel.name}":""")
          target match {
            case ov: ObjectVal           => builder.append(toJSON(ov, ov.objectType))
            case ovs: List[ObjectVal]    => builder.append("[").append(ovs.map(ov => toJSON(ov, ov.objectType)).mkString(",")).append("]")
            case ovo: Option[ObjectVal]  => builder.append("[").append(ovo.map(ov => toJSON(ov, ov.objectType)).mkString(",")).append("]")
            case others                  => builder.append("null")
          }
          builder.toString()
        }

        val usesRelationshipStrings = for {
          rel    <- et.usesRelationshipMap.values.toList
          target <- ev.getRelationship(rel.name)
        } yield {
          val builder = new StringBuilder
          builder.append(s""""${rel.name}":""")
          target match {
            // Uses-relationships write only each target's location string, not the nested object,
            // so the used entities are not expanded.
            case ov: ObjectVal => builder.append(s""""${ov.location}"""")
            case ovs: List[ObjectVal] =>
              builder.append("[").append(ovs.map(ov => s""""${ov.location}"""").mkString(",")).append("]")
            case ovo: Option[ObjectVal] =>
              builder.append("[").append(ovo.map(ov => s""""${ov.location}"""").mkString(",")).append("]")
            case others => builder.append("null")
          }
          builder.toString()
        }

        // The "LGType_" key always comes first, followed by the attributes, then the
        // has-relationships, then the uses-relationships.
        val allMemberString = s""""LGType_":"${ev.entityType.name}"""" +: (attributeStrings ++ hasRelationshipStrings ++ usesRelationshipStrings)
        s"{${allMemberString.mkString(",")}}"

      // Unit is written as an empty object, the same as an empty tuple.
      case UnitType => "{}"

    }
  }
}

package luego.build.semantic

import luego.types.*

object TypedAst {
    sealed trait Exp {
        def typeInfo: LGType
        def warningOpt: Option[Warning] = None
    }

    sealed trait Statement

    case class DateTimeLit(
        year: Int,
        month: Int,
        day: Int,
        hour: Int,
        minutes: Int,
        seconds: Int
    ) extends Exp {
        override def typeInfo: LGType = LocalDateTimeType
    }

    case class BigIntLit(v: String) extends Exp {
        override def typeInfo: LGType = BigIntType
    }

    case class BigDecimalLit(v: String) extends Exp {
        override def typeInfo: LGType = BigDecimalType
    }

    case class RangeExpr(from: Exp, to: Exp, step: Option[Exp], inclusive: Boolean) extends Exp {
        /**
         * The type is always a sequence of Int, whatever types from, to and step carry.
         */
        override def typeInfo: LGType = SeqType(IntType)
    }

    case class EnumRangeExpr(enumType: StringEnumType, from: Int, to: Int, inclusive: Boolean)
        extends Exp {
        override def typeInfo: LGType = SeqType(enumType)
    }

    case class Block(statements: Seq[Statement], e: Exp) extends Exp {
        /**
         * Statements add nothing to the type; the block takes the type of its final expression.
         */
        override def typeInfo: LGType = e.typeInfo
    }

    case class LambdaExp(
        params: List[(String, LGType)],
        valuesToCapture: List[String],
        body: Exp
    ) extends Exp {
        /**
         * Parameter types keep their declared order, and the result type comes from body.
         */
        override def typeInfo: LGType = FunctionType(params.map(_._2), body.typeInfo)
    }

    case class FunctorMap(
        collBType: CollectionTypeC,
        coll: Exp,
        varId: String,
        varType: LGType,
        e: Exp
    ) extends Exp {
        /**
         * The type is the stored collBType, not derived from coll or e, so whoever builds this
         * node must supply it.
         */
        override def typeInfo: LGType = collBType
    }

    case class DictFunctorMap(
        collBType: CollectionTypeC,
        coll: Exp,
        varId1: String,
        var1Type: LGType,
        varId2: String,
        var2Type: LGType,
        e: Exp
    ) extends Exp {
        override def typeInfo: LGType = collBType
    }

    case class FlatMap(
        collBType: CollectionTypeC,
        coll: Exp,
        varId: String,
        varType: LGType,
        e: Exp
    ) extends Exp {
        override def typeInfo: LGType = collBType
    }

    case class Flatten(collBType: CollectionTypeC, coll: Exp) extends Exp {
        override def typeInfo: LGType = collBType
    }

}

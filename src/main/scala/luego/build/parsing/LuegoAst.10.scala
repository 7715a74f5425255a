package luego.build.parsing

import luego.types.Members.Multiplicity
import luego.types.Members.RelationshipEnumType
import luego.types.OpsControl
import luego.types.TypeName

object LuegoAst
{
    /**
     * Sealed, so every node kind lives in this file and matches over Chunk can be checked for
     * exhaustiveness.
     */
    sealed trait Chunk
    {
        def position: Option[Position]
    }


    sealed trait Directive extends Chunk


    sealed trait Qualification

    case object NoQualif extends Qualification
    
    /**
     *  Abstract Member Qualification.
     */
    case object AbstractQualif extends Qualification


    /**
     * Position defaults to None, so nodes built without source text carry no location.
     */
    final case class MemberLeft(
        id: String,
        relationshipEnumType: RelationshipEnumType,
        multiplicity: Multiplicity,
        qualification: Qualification,
        override val position: Option[Position] = None
    ) extends Chunk


    /**
     * Lets plain and derived members be handled alike through declaredTypeName.
     */
    sealed trait AMemberDefinition extends Chunk
    {
        def declaredTypeName: TypeName
    }

    final case class MemberDefinition(
        memberLeft: MemberLeft,
        val declaredTypeName: TypeName,
        override val position: Option[Position] = None
    ) extends AMemberDefinition


    /**
     * expSource keeps the expression's text next to its parsed form exp.
     */
    final case class DerivedMemberDefinition(
        id : String,
        val declaredTypeName: TypeName,
        exp: Exp,
        expSource: String,
        override val position: Option[Position] = None
    )
    extends AMemberDefinition



    /*
     * Types
     */

    sealed trait TypeDefinition extends Chunk
    {
        def id: String
    }


    /**
     * values is an Array, so the generated equals and hashCode compare it by reference: two
     * EnumDefinitions with identical value lists are not equal.
     */
    final case class EnumDefinition(
        id: String,
        ordered: Boolean,
        values: Array[String],
        override val position: Option[Position] = None
    ) extends TypeDefinition


    final case class WrapperTypeDefinition(
        id: String,
        wrappedTypeName: String,
        typePredicateOpt: Option[TypePredicate],
        opsControlOpt: Option[OpsControl],
        override val position: Option[Position] = None
    )
    extends TypeDefinition {}


    final case class ConstrainedTextTypeDefinition(
        id: String,
        minLengthOpt: Option[String],
        maxLengthOpt: Option[String],
        regexOpt: Option[String],
        override val position: Option[Position] = None
    )
    extends TypeDefinition {}


    /**
     * Bound values stay as raw text; exclusive defaults to false, so a bound is inclusive unless
     * marked otherwise.
     */
    final case class BoundDef(value: String, exclusive: Boolean = false)

    final case class ConstrainedNumTypeDefinition(
        id: String,
        numType: String,
        minOpt: Option[BoundDef],
        maxOpt: Option[BoundDef],
        stepOpt: Option[String],
        override val position: Option[Position] = None
    ) extends TypeDefinition {}


    /*
     * Expressions
     */


    sealed trait Exp extends Chunk


    sealed trait Statement extends Chunk

    // Primaries

    /**
     *  Marker trait for literals
     */
    sealed trait Literal extends Primary


    sealed trait Primary extends Exp

    sealed trait PostFixOp
    sealed trait PrefixOp

    sealed trait Case extends Exp

    sealed trait CaseDo extends Statement

    sealed trait FoldOp

    sealed trait LeastOrMost

    sealed trait Associativity

    final case class Localization(lines: Seq[LocalizationLine], override val position: Option[Position] = None) 
        extends Chunk
    final case class LocalizationLine(key: String, localizedLabel: String, override val position: Option[Position] = None)
        extends Chunk

}

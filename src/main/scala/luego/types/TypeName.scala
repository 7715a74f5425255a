/*
 * Models type references as an immutable tree of case classes, and each one's toString renders it
 * back to source-like text. The tree bottoms out in dotted names. A QualifiedIdentifier (a head id
 * plus member segments) converts to a PrefixedName, which holds every segment but the last as a
 * prefix and the last as the name. fromString builds the same split from raw text.
 */
package luego
package types

abstract class TypeName

// Type names are either simple (a prefixed identifier) or compound (a higher-order type with at least
// one type parameter)
final case class SimpleTypeRef(pname: PrefixedName) extends TypeName { override def toString = pname.fullName }
final case class CollectionTypeRef(coll: String, typeName: TypeName) extends TypeName { override def toString = s"$coll[${typeName.toString}]" }
final case class DictionaryTypeRef(keyType: TypeName, valueType: TypeName) extends TypeName { override def toString = s"Dict[${keyType.toString}, ${valueType.toString}]" }
/**
 * Parameters print without surrounding parentheses, so two inputs render as "A, B => C".
 */
final case class FunctionTypeRef(inTypes: Seq[TypeName], outType: TypeName) extends TypeName { override def toString = s"${inTypes.map(_.toString).mkString(", ")} => ${outType.toString}" }
final case class TupleTypeRef(types: Seq[TypeName]) extends TypeName { override def toString = s"(${types.map(_.toString).mkString(", ")})" }

object PrefixedName {
    def fromQualifiedIdentifier(qId: QualifiedIdentifier) =
        qId.members match {
            case Seq() => PrefixedName(Nil, qId.id)
            // QualifiedIdentifier("a", Seq("b","c")) becomes prefix Seq("a","b") with name "c".
            case _ => PrefixedName(qId.id +: qId.members.dropRight(1), qId.members.last)
        }

    def fromString(s: String) = {
        val lastDotIndex = s.lastIndexOf(".")
        if (lastDotIndex == -1) {
            PrefixedName(Nil, s)
        
        } else {
            // For "a.b.c", lastDotIndex is 3, so "a.b" splits into Seq("a","b") and the name is
            // "c"; a trailing dot yields an empty name.
            val prefix = s.substring(0, lastDotIndex).split("\\.")
            val lastPart = s.substring(lastDotIndex + 1, s.length)
            PrefixedName(prefix.toSeq, lastPart)
        }
    }
}
final case class PrefixedName(prefix: Seq[String], name: String) {
    def prefixString = prefix.mkString(".")
    /**
     * The empty-prefix branch avoids printing a leading dot such as ".x".
     */
    def fullName = 
        if (prefix.isEmpty) 
            name
        else
            s"${prefix.mkString(".")}.${name}"
}

object QualifiedIdentifier {
    def appendToLastLeg(qid: QualifiedIdentifier, suffix: String) = {
        qid.members match {
            case Seq() => QualifiedIdentifier(qid.id + suffix, qid.members)
            // The suffix lands on the last segment: on id when there are no members, otherwise on
            // the final member.
            case init :+ last => QualifiedIdentifier(qid.id, init :+ (last + suffix))
        }
    }

    /**
     * chunks must be non-empty, since head throws on an empty array.
     */
    def apply(chunks: Array[String]) = new QualifiedIdentifier(chunks.head, chunks.tail.toSeq)
}
final case class QualifiedIdentifier(id: String, members: Seq[String]) {
    def fullName = 
        if (members.size == 0) {
            id
        } else {
            s"${id}.${members.mkString(".")}"
        }
}

/*
 * Builds the untyped syntax tree that parsing produces for Luego source: expressions, statements,
 * match cases, directives, type and member definitions, and localization tables. Chunk is the root
 * for nodes that can report a source location, and most nodes carry an optional Position that
 * defaults to None. Exp and Statement are the two main families, and Primary marks a subset of
 * Exp. Operator choices such as prefix, postfix, fold and associativity are plain tags or small
 * case classes with no position. Type definitions are collected under a TypePackageDefinition
 * together with their imports.
 */
package luego.build.parsing

import luego.enums.Operators.{InfixOp, IntervalBound, IntervalOp}
import luego.types.{CollectionTypeC, DictType, LGType, NumericExt, OpsControl, PrefixedName, QualifiedIdentifier, SimpleTypeRef, TypeName}
import luego.types.Members.{Multiplicity, RelationshipEnumType}

/**
 * Sealed traits declared here can only be extended inside this file, so the compiler can check
 * matches over them for exhaustiveness. SimpleCase, SimpleCaseDo and CaseDirective are plain
 * abstract classes, not sealed, so subclasses of them are not confined to this file.
 */
object LuegoAst {

  /**
   * VariableRef and Identifier have the same shape and differ only by class. Each holds a raw
   * name, and its position stays None unless the builder passes one.
   */
  final case class VariableRef(id: String, position: Option[Position] = None) extends Primary
  final case class Identifier(id: String, position: Option[Position] = None) extends Primary

  /**
   * Wraps a PrefixedName from luego.types only to attach a position. It is a plain Exp, while the
   * qualified-identifier wrapper below is a Primary.
   */
  final case class PrefixedNameWithPos(pn: PrefixedName, position: Option[Position] = None) extends Exp
  final case class QualifiedIdentifierWithPos(qid: QualifiedIdentifier, position: Option[Position] = None) extends Primary

  // navigation starting at a named identifier, e.g. a.b.c
  final case class QualifiedNavigation(id: String,
                                       members: Seq[String],
                                       position: Option[Position] = None) extends Primary {
    /**
     * Puts id before members and joins them with dots, so id "a" with members Seq("b", "c") gives
     * "a.b.c". With no members the result is just the id.
     */
    def fullName: String = (id +: members).mkString(".")
  }

  // navigation starting at an arbitrary expression
  final case class Navigation(exp: Exp,
                              members: Seq[String],
                              postfixAttribute: Boolean,
                              position: Option[Position] = None) extends Primary {
    /**
     * Appends m and sets postfixAttribute to true. A later addMember keeps the flag, because copy
     * leaves fields it is not given unchanged.
     */
    def addPostfix(m: String): Navigation = copy(members = members :+ m, postfixAttribute = true)
    /**
     * Appends m and leaves postfixAttribute as it is. Both methods return a new Navigation and
     * leave the receiver unchanged.
     */
    def addMember(m: String): Navigation = copy(members = members :+ m)
  }

  /**
   * The root of the tree. The abstract position is implemented by a constructor field of the same
   * name in the case classes, or by an override as in Assert.
   */
  sealed trait Chunk {
    def position: Option[Position]
  }

  sealed trait Exp extends Chunk

  case class TripleQuestionExp(position: Option[Position] = None) extends Exp

  sealed trait Statement extends Chunk

  /**
   * Imports is a Chunk but not a Statement, although each Import inside it is a Statement. The
   * group therefore cannot stand where a Statement is expected.
   */
  final case class Imports(imports: Seq[Import], position: Option[Position] = None) extends Chunk
  /**
   * all defaults to false, so an import covers everything under path only when the flag is set
   * explicitly.
   */
  final case class Import(path: QualifiedIdentifier, all: Boolean = false, position: Option[Position] = None) extends Statement

  /**
   * typeName is None when the declaration has no type annotation. VarDecl below has the same
   * fields, and only the class tells the two apart.
   */
  final case class ValDecl(name: String, typeName: Option[TypeName], e: Exp, position: Option[Position] = None) extends Statement
  final case class VarDecl(name: String, typeName: Option[TypeName], e: Exp, position: Option[Position] = None) extends Statement
  final case class Assignment(name: String, e: Exp, position: Option[Position] = None) extends Statement
  /**
   * Takes a required Position and exposes it as Some(pos) through position. An Assert therefore
   * always reports a location, unlike nodes whose position defaults to None.
   */
  final case class Assert(exp: Exp, pos: Position) extends Statement {
    override def position: Option[Position] = Some(pos)
  }

  final case class ForStatement(bindings: Seq[Binding], statements: Seq[Statement], position: Option[Position] = None) extends Statement
  /**
   * Accepts only QualifiedNavigation, so a need must start from a named identifier and not from an
   * arbitrary expression.
   */
  final case class NeedStatement(navigations: Seq[QualifiedNavigation], position: Option[Position] = None) extends Statement
  /**
   * The union type QualifiedNavigation | Navigation lets either navigation form appear on the left
   * side.
   */
  final case class InputParamModifier(navigation: QualifiedNavigation | Navigation, rightSide: Exp, position: Option[Position] = None) extends Statement
  /**
   * maxIterations is kept as an unevaluated expression. exactNumIterations and isDo are bare flags
   * recorded by the builder.
   */
  final case class While(cond: Exp, statements: Seq[Statement], exactNumIterations: Boolean, maxIterations: Exp, isDo: Boolean, position: Option[Position] = None) extends Statement
  final case class BlockStatement(statements: Seq[Statement], position: Option[Position] = None) extends Statement
  final case class DoNothing(position: Option[Position] = None) extends Statement
  final case class Log(e: Exp, position: Option[Position] = None) extends Statement

  /**
   * The statement form of a match, with cases whose bodies are statement lists instead of values.
   */
  final case class PatternMatchDo(e: Exp, cases: Seq[CaseDo], position: Option[Position] = None) extends Statement
  sealed trait CaseDo extends Statement
  /**
   * CasesDo extends Statement and not CaseDo, so it cannot appear inside another case list.
   */
  final case class CasesDo(cases: Seq[CaseDo], position: Option[Position] = None) extends Statement
  abstract class SimpleCaseDo extends CaseDo
  /**
   * TypeInstanceCaseDo and SomeInstanceCaseDo have identical fields and differ only by class.
   * where is an optional guard expression.
   */
  final case class TypeInstanceCaseDo(id: String, typeName: Option[SimpleTypeRef], where: Option[Exp], statements: Seq[Statement], position: Option[Position] = None) extends SimpleCaseDo
  final case class SomeInstanceCaseDo(id: String, typeName: Option[SimpleTypeRef], where: Option[Exp], statements: Seq[Statement], position: Option[Position] = None) extends SimpleCaseDo
  final case class LiteralCaseDo(lit: Exp, statements: Seq[Statement], position: Option[Position] = None) extends SimpleCaseDo

  /**
   * Chooses between the at-least and at-most forms of AtLeastMostExp.
   */
  sealed trait LeastOrMost
  case object Least extends LeastOrMost
  case object Most extends LeastOrMost
  /**
   * num is an expression, not a fixed count. The flag b is also present in AllExp and NoneExp.
   */
  final case class AtLeastMostExp(typ: LeastOrMost, num: Exp, b: Boolean, expressions: Seq[Exp], position: Option[Position] = None) extends Exp
  final case class AllExp(b: Boolean, expressions: Seq[Exp], position: Option[Position] = None) extends Exp
  final case class NoneExp(b: Boolean, expressions: Seq[Exp], position: Option[Position] = None) extends Exp

  /**
   * Holds an ordered list of condition and value pairs.
   */
  final case class CollectExp(lines: Seq[YieldElementWhen], position: Option[Position] = None) extends Exp
  final case class YieldElementWhen(cond: Exp, value: Exp, position: Option[Position] = None) extends Exp

  final case class ForComprehension(bindings: Seq[Binding], e: Exp, position: Option[Position] = None) extends Exp
  final case class Bindings(bindings: Seq[Binding], position: Option[Position] = None) extends Exp
  /**
   * Binds id to elements of coll, with an optional declared type and an optional where filter.
   */
  final case class Binding(id: String, typeName: Option[TypeName], coll: Exp, whereExp: Option[Exp], position: Option[Position] = None) extends Exp

  /**
   * The expression form of a match. Each case yields a value instead of running statements.
   */
  final case class PatternMatchExp(e: Exp, cases: Seq[Case], position: Option[Position] = None) extends Exp
  final case class Cases(cases: Seq[Case], position: Option[Position] = None) extends Exp
  sealed trait Case extends Exp
  abstract class SimpleCase extends Case
  final case class TypeInstanceCase(id: String, typeName: Option[SimpleTypeRef], where: Option[Exp], value: Exp, position: Option[Position] = None) extends SimpleCase
  final case class SomeInstanceCase(id: String, typeName: Option[SimpleTypeRef], where: Option[Exp], value: Exp, position: Option[Position] = None) extends SimpleCase
  final case class LiteralCase(lit: Exp, value: Exp, position: Option[Position] = None) extends SimpleCase
  /**
   * Holds only SimpleCase elements, so a TupleCase cannot contain another TupleCase.
   */
  final case class TupleCase(cases: Seq[SimpleCase], position: Option[Position] = None) extends Case

  /**
   * Gives a lambda body its own node type, separate from the parameter list in LambdaExp.
   */
  final case class LambdaBody(e: Exp, position: Option[Position] = None) extends Exp

  /**
   * Each variable pairs an Identifier with an optional type, so a parameter may be left untyped.
   */
  final case class LambdaExp(variables: Seq[(Identifier, Option[TypeName])],
                             e: LambdaBody,
                             position: Option[Position] = None) extends Exp

  final case class ConditionalExp(cond: Exp,
                                  trueExp: Exp,
                                  falseExp: Exp,
                                  position: Option[Position] = None) extends Exp

  /**
   * Has a condition and a value but no else branch.
   */
  final case class ConditionedVal(condition: Exp,
                                  valueExpr: Exp,
                                  position: Option[Position] = None) extends Exp

  /**
   * presence tells which way the check goes. The navigation may be either navigation form.
   */
  final case class PresenceCheck(navigation: QualifiedNavigation | Navigation,
                                 presence: Boolean,
                                 position: Option[Position] = None) extends Exp

  /**
   * One node covers every infix operator, and op selects which one.
   */
  final case class BinExp(left: Exp,
                          op: InfixOp,
                          right: Exp,
                          position: Option[Position] = None) extends Exp

  /**
   * Tests e against a range from left to right, with a separate bound kind recorded for each end.
   */
  final case class IntervalExp(e: Exp,
                               op: IntervalOp,
                               leftBound: IntervalBound,
                               left: Exp,
                               right: Exp,
                               rightBound: IntervalBound,
                               position: Option[Position] = None) extends Exp

  /**
   * negation turns the membership test into its opposite without adding a Prefixed node.
   */
  final case class IsOneOf(left: Exp,
                           negation: Boolean,
                           values: Seq[Exp],
                           position: Option[Position] = None) extends Exp
  /**
   * op chooses among Fold, FoldLeft and FoldRight. value is the start value and fun is the
   * combining function. onOption is a bare flag.
   */
  final case class FoldExp(left: Exp,
                           op: FoldOp,
                           onOption: Boolean,
                           value: Exp,
                           fun: Exp,
                           position: Option[Position] = None) extends Exp

  /**
   * Same layout as FoldExp but with no operator choice or option flag.
   */
  final case class ScanLeftExp(left: Exp,
                               value: Exp,
                               fun: Exp,
                               position: Option[Position] = None) extends Exp

  final case class ContainsOneOf(left: Exp,
                                 values: Seq[Exp],
                                 position: Option[Position] = None) extends Exp
  final case class Contains(left: Exp,
                            value: Exp,
                            position: Option[Position] = None) extends Exp
  final case class DictContainsKey(left: Exp,
                                   value: Exp,
                                   position: Option[Position] = None) extends Exp
  final case class DictLookup(left: Exp,
                              value: Exp,
                              position: Option[Position] = None) extends Exp

  /**
   * This sealed family is also imported by the typed tree, where it is reused unchanged.
   */
  sealed trait FoldOp
  case object Fold extends FoldOp
  case object FoldLeft extends FoldOp
  case object FoldRight extends FoldOp

  final case class Prefixed(prefixOp: PrefixOp,
                            expr: Exp,
                            position: Option[Position] = None) extends Exp

  /**
   * Marks expressions usable as primaries. Other constructors here, such as PairExp, ObjectCons
   * and SomeCons, are plain Exp.
   */
  sealed trait Primary extends Exp
  /**
   * Runs the statements and then evaluates exp.
   */
  final case class BlockExp(statements: Seq[Statement], exp: Exp, position: Option[Position] = None) extends Primary

  final case class TupleExp(expressions: Seq[Exp], position: Option[Position] = None) extends Primary
  final case class SeqCons(expressions: Seq[Exp], position: Option[Position] = None) extends Primary
  final case class SetCons(expressions: Seq[Exp], position: Option[Position] = None) extends Primary
  /**
   * A dictionary literal stores its entries as plain tuples. PairExp below is a separate node for
   * a single pair.
   */
  final case class DictCons(pairs: Seq[(Exp, Exp)], position: Option[Position] = None) extends Primary
  final case class PairExp(k: Exp, v: Exp, position: Option[Position] = None) extends Exp

  /**
   * namedParams keeps parameter order as written. name is optional.
   */
  final case class ObjectCons(objectClass: QualifiedIdentifier,
                              namedParams: Seq[(String, Exp)],
                              name: Option[String],
                              position: Option[Position] = None) extends Exp
  /**
   * Parentheses are kept as a node, so the tree still shows where they were.
   */
  final case class ParExpression(exp: Exp, position: Option[Position] = None) extends Primary
  final case class QualifiedIdWithArgs(qualifiedIdentifier: QualifiedIdentifier, passedArgs: Seq[Exp], position: Option[Position] = None) extends Primary
  final case class LambdaApplication(lambdaExp: LambdaExp, params: Seq[Exp], position: Option[Position] = None) extends Exp

  /**
   * Not a Chunk and without a position, so it cannot be placed where an Exp or Statement is
   * expected.
   */
  final case class Arguments(expressions: Seq[Exp])

  final case class TypeAnnotation(tn: TypeName, position: Option[Position] = None) extends Exp

  /**
   * A FormalParameter's type is required, while LambdaParameters allows untyped entries.
   */
  final case class FormalParameter(id: String, typeName: TypeName, position: Option[Position] = None) extends Exp
  final case class LambdaParameters(params: Seq[(Identifier, Option[TypeName])], position: Option[Position] = None) extends Exp

  sealed trait Literal extends Primary
  /**
   * The number is kept as source text, with no numeric type chosen at this stage.
   */
  final case class NumberLiteral(v: String, position: Option[Position] = None) extends Literal
  final case class CharLiteral(v: Char, position: Option[Position] = None) extends Literal
  final case class StringLiteral(v: String, position: Option[Position] = None) extends Literal
  final case class EnumLiteral(v: String, position: Option[Position] = None) extends Literal
  final case class BooleanLiteral(v: Boolean, position: Option[Position] = None) extends Literal
  final case class NoneLiteral(position: Option[Position] = None) extends Literal

  final case class SomeCons(e: Exp, position: Option[Position] = None) extends Exp

  /**
   * The bounds and step are plain Ints fixed at parse time, not expressions.
   */
  final case class RangeCons(from: Int, to: Int, by: Option[Int], position: Option[Position] = None) extends Exp
  object RangeCons {
    /**
     * Leaves by as None and position as None. RangeCons(1, 10) equals RangeCons(1, 10, None,
     * None).
     */
    def apply(from: Int, to: Int): RangeCons = new RangeCons(from, to, None)
    /**
     * Wraps by in Some, so RangeCons(1, 10, 2) has by = Some(2). The synthetic apply that takes an
     * Option and a position still exists alongside these two.
     */
    def apply(from: Int, to: Int, by: Int): RangeCons = new RangeCons(from, to, Some(by))
  }

  sealed trait PrefixOp
  case object Minus extends PrefixOp
  case object Plus extends PrefixOp
  case object Not extends PrefixOp

  sealed trait Associativity
  case object LeftAssociative extends Associativity
  case object RightAssociative extends Associativity
  case object NonAssociative extends Associativity

  /**
   * Postfix operators carry no position. Some carry the collection or numeric type the operation
   * needs, and others use one Boolean to choose between two related operations, as PFHeadOrLast
   * and PFSumOrProd do.
   */
  sealed trait PostFixOp
  final case class PFSize(collType: CollectionTypeC) extends PostFixOp
  final case class PFEmpty(b: Boolean) extends PostFixOp
  final case class PFHeadOrLast(h: Boolean) extends PostFixOp
  final case class PFHeadOrLastOption(h: Boolean) extends PostFixOp
  final case class PFSumOrProd(s: Boolean, numType: NumericExt) extends PostFixOp
  final case class PFMean(numType: NumericExt) extends PostFixOp
  final case class PFMeanOption(numType: NumericExt) extends PostFixOp

  case object PFReverse extends PostFixOp
  final case class PFFlatten(outerCollType: CollectionTypeC, innerCollType: CollectionTypeC) extends PostFixOp
  final case class PFToList(collType: CollectionTypeC) extends PostFixOp
  final case class PFToSet(collType: CollectionTypeC) extends PostFixOp
  final case class PFToDict(kType: LGType, vType: LGType) extends PostFixOp
  /**
   * startsAt is the index given to the first element.
   */
  final case class PFZipWithIndex(collType: CollectionTypeC, startsAt: Int) extends PostFixOp
  /**
   * elem is the index of the projected tuple component.
   */
  final case class PFTupleProjection(elem: Int) extends PostFixOp
  /**
   * The dictionary part is named by a string and carries the DictType it applies to.
   */
  final case class PFDictPart(part: String, dt: DictType) extends PostFixOp
  case object PFToString extends PostFixOp
  case object PFStrLength extends PostFixOp

  sealed trait Directive extends Chunk

  /**
   * Directives share the Chunk root with statements but form their own sealed family.
   */
  final case class ForDirective(bindings: Seq[Binding], position: Option[Position] = None) extends Directive
  final case class DefinitionsDirective(definitions: Seq[ValDecl], position: Option[Position] = None) extends Directive
  abstract class CaseDirective extends Directive
  /**
   * Directive cases name their type as a plain String, while the statement and expression cases
   * use an optional SimpleTypeRef.
   */
  final case class CaseDirectiveTypeInst(varName: String, typeName: String, where: Option[Exp], position: Option[Position] = None) extends CaseDirective
  final case class CaseDirectiveSomeInst(varName: String, typeName: String, where: Option[Exp], position: Option[Position] = None) extends CaseDirective
  final case class CaseDirectiveLiteral(lit: Exp, position: Option[Position] = None) extends CaseDirective

  /**
   * Holds a package name, its imports and its type definitions. It is the unit that type files
   * parse into.
   */
  final case class TypePackageDefinition(name: QualifiedIdentifier,
                                         imports: Seq[Import],
                                         definitions: Seq[TypeDefinition],
                                         position: Option[Position] = None) extends Chunk

  /**
   * Every type definition exposes an id, which the case classes supply through their first field.
   */
  sealed trait TypeDefinition extends Chunk {
    def id: String
  }

  /**
   * parentIdOpt names an optional parent type by id. typePredicate is an optional constraint on
   * instances.
   */
  final case class ObjectTypeDefinition(id: String, parentIdOpt: Option[String], memberDefs: Seq[AMemberDefinition], typePredicate: Option[TypePredicate], position: Option[Position] = None) extends TypeDefinition
  /**
   * Keeps the predicate's source text next to its parsed form, along with the variable it binds.
   */
  final case class TypePredicate(varId: String, source: String, predicate: Exp, position: Option[Position] = None) extends Chunk

  sealed trait AMemberDefinition extends Chunk {
    def declaredTypeName: TypeName
  }

  /**
   * One of three markers for a member: required, abstract or neither.
   */
  sealed trait Qualification
  case object RequiredQualif extends Qualification
  case object AbstractQualif extends Qualification
  case object NoQualif extends Qualification

  final case class MemberDefinition(memberLeft: MemberLeft,
                                    declaredTypeName: TypeName,
                                    position: Option[Position] = None) extends AMemberDefinition

  /**
   * Stores the derivation expression both parsed and as source text.
   */
  final case class DerivedMemberDefinition(id: String,
                                           declaredTypeName: TypeName,
                                           exp: Exp,
                                           expSource: String,
                                           position: Option[Position] = None) extends AMemberDefinition

  /**
   * Collects everything about a member except its type: relationship kind, multiplicity and
   * qualification.
   */
  final case class MemberLeft(id: String,
                              relationshipEnumType: RelationshipEnumType,
                              multiplicity: Multiplicity,
                              qualification: Qualification,
                              position: Option[Position] = None) extends Chunk

  /**
   * ordered flags whether the enum's values have an order. The values are held in an Array of
   * strings.
   */
  final case class EnumDefinition(id: String,
                                  ordered: Boolean,
                                  values: Array[String],
                                  position: Option[Position] = None) extends TypeDefinition

  // type wrapping another type, with an optional predicate and control of the allowed operations
  final case class WrapperTypeDefinition(id: String,
                                         wrappedTypeName: String,
                                         typePredicateOpt: Option[TypePredicate],
                                         opsControlOpt: Option[OpsControl],
                                         position: Option[Position] = None) extends TypeDefinition

  /**
   * The length limits are kept as strings and the regex as its source text, with no conversion at
   * this stage.
   */
  final case class ConstrainedTextTypeDefinition(id: String,
                                                 minLengthOpt: Option[String],
                                                 maxLengthOpt: Option[String],
                                                 regexOpt: Option[String],
                                                 position: Option[Position] = None) extends TypeDefinition

  /**
   * exclusive defaults to false, so a bound is inclusive unless marked otherwise.
   */
  final case class BoundDef(value: String,
                            exclusive: Boolean = false)

  /**
   * The numeric type is named by a string. The bounds and step are optional, and min and max each
   * carry their own exclusivity.
   */
  final case class ConstrainedNumTypeDefinition(id: String,
                                                numType: String,
                                                minOpt: Option[BoundDef],
                                                maxOpt: Option[BoundDef],
                                                stepOpt: Option[String],
                                                position: Option[Position] = None) extends TypeDefinition

  final case class Localization(lines: Seq[LocalizationLine],
                                position: Option[Position] = None) extends Chunk

  /**
   * Maps a key to its localized label.
   */
  final case class LocalizationLine(key: String,
                                    localizedLabel: String,
                                    position: Option[Position] = None) extends Chunk
}

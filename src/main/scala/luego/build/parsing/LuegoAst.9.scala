package luego.build.parsing

import luego.types.*

object LuegoAst:

  /**
   * Sealed, so a match over these node traits is checked for exhaustiveness.
   */
  sealed trait Chunk:
    /**
     * Every case class defaults this to None, so nodes built outside the parser carry no position.
     */
    def position: Option[Position]

  final case class TypePackageDefinition(
    name                          : QualifiedIdentifier,
    imports                       : Seq[Import],
    definitions                   : Seq[TypeDefinition],
    override val position: Option[Position] = None
  ) extends Chunk

  sealed trait TypeDefinition extends Chunk:
    def id: String

  final case class ObjectTypeDefinition(
    override val id: String,
    parentIdOpt: Option[String],
    memberDefs                    : Seq[AMemberDefinition],
    typePredicate                 : Option[TypePredicate],
    override val position: Option[Position] = None
  ) extends TypeDefinition

  sealed trait AMemberDefinition extends Chunk:
    def declaredTypeName: TypeName

  /**
   * Holds the predicate both as source text and as a parsed Exp; nothing here keeps the two in
   * step.
   */
  final case class TypePredicate(
    varId                         : String,
    source                        : String,
    predicate                     : LuegoAst.Exp,
    override val position: Option[Position] = None
  ) extends Chunk

  sealed trait Directive extends Chunk

  final case class DefinitionsDirective(
    definitions                   : Seq[ValDecl],
    override val position: Option[Position] = None
  ) extends Directive

  final case class ForDirective(
    bindings                      : Seq[Binding],
    override val position: Option[Position] = None
  ) extends Directive

  sealed abstract class CaseDirective extends Directive

  final case class CaseDirectiveTypeInst(
    varName                       : String,
    typeName                      : String,
    where                         : Option[Exp],
    override val position: Option[Position] = None
  ) extends CaseDirective

  /**
   * Same fields as CaseDirectiveTypeInst; the two are told apart only by their class, so a match
   * must name the class rather than rely on the field shape.
   */
  final case class CaseDirectiveSomeInst(
    varName                       : String,
    typeName                      : String,
    where                         : Option[Exp],
    override val position: Option[Position] = None
  ) extends CaseDirective

  final case class CaseDirectiveLiteral(
    lit                           : Exp,
    override val position: Option[Position] = None
  ) extends CaseDirective

  sealed trait Exp extends Chunk

  sealed trait Qualification
  case object RequiredQualif extends Qualification

  /**
   * Postfix operators are not Chunks and carry no source position.
   */
  sealed trait PostFixOp
  case object PFToString extends PostFixOp

  case object PFStrLength extends PostFixOp

  final case class PFTupleProjection(elem: Int) extends PostFixOp

  final case class PFDictPart(part: String, dt: DictType) extends PostFixOp

  final case class PFToDict(kType: LGType, vType: LGType) extends PostFixOp

  final case class PFZipWithIndex(collType: CollectionTypeC, startsAt: Int) extends PostFixOp

end LuegoAst

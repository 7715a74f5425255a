package luego.build.parsing

import luego.types._

import scala.collection.immutable

/** Luego AST model.  */
object LuegoAst {

  /** AST for expression */
  sealed trait Exp extends Chunk {

  }

  /** AST for primary */
  sealed trait Primary extends Exp {

  }
  /** AST for literal */
  sealed trait Literal extends Primary {
  }

  /** AST for class instantiation expression. */
  final case class ObjectCons(objectClass: QualifiedIdentifier,
                        namedParams: immutable.Seq[(String, LuegoAst.Exp)],
                        name: Option[String],
                        position: Option[Position] = None) extends LuegoAst.Exp {
  }

  /** Parenthesized expression */
  final case class ParExpression(exp: Exp, position: Option[Position] = None) extends Primary {

  }

  /** Qualified identifier with arguments */
  final case class QualifiedIdWithArgs(qualifiedIdentifier: QualifiedIdentifier,
                                 passedArgs: immutable.Seq[Exp],
                                 position: Option[Position] = None) extends Primary {
  }

  /** AST for lambda application */
  final case class LambdaApplication(lambdaExp: LambdaExp,
                               params: immutable.Seq[Exp], position: Option[Position] = None) extends Exp {

  }

  /** AST for arguments */
  final case class Arguments(expressions: immutable.Seq[Exp])

  /** AST for type annotation */
  final case class TypeAnnotation(tn: TypeName, position: Option[Position] = None) extends Exp {
  }

  /** AST for formal parameter */
  final case class FormalParameter(id: String, typeName: TypeName, position: Option[Position] = None) extends Exp

  /** AST for lambda parameters */
  final case class LambdaParameters(params: immutable.Seq[(Identifier, Option[TypeName])],
                              position: Option[Position] = None) extends Exp

  /** AST for a number. */
  final case class NumberLiteral(v: String, position: Option[Position] = None) extends Literal

  /** AST for a char. */
  final case class CharLiteral(v: Char, position: Option[Position] = None) extends Literal

  /** AST for a string. */
  final case class StringLiteral(v: String, position: Option[Position] = None) extends Literal

  /** AST for an enum literal */
  final case class EnumLiteral(v: String, position: Option[Position] = None) extends Literal

  /** AST for a boolean. */
  final case class BooleanLiteral(v: Boolean, position: Option[Position] = None) extends Literal

}

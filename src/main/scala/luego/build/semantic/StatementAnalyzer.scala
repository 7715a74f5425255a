/*
 * Type-checks statements of the untyped Luego syntax tree and turns them into typed tree nodes,
 * each paired with the type context that holds after the statement. Results are scalaz Validations
 * whose failures are non-empty lists of semantic errors, so several errors can be reported at once
 * where both parts are checked. processStatement dispatches on the statement kind and calls itself
 * through ExpressionAnalyzer.processStatements for nested bodies. For pattern-match statements it
 * calls processCaseDoExpr once per case, passing the type of the matched expression. Declarations
 * extend the returned context, while blocks, for bodies and match cases give back the outer
 * context unchanged.
 */
package luego.build.semantic

import luego.build.LuegoBuildService.buildTypeFromTN
import luego.build.parsing.LuegoAst
import luego.build.parsing.LuegoAst.{CaseDo, _}
import luego.build.semantic.ExpressionAnalyzer.{annotate, processStatements}
import luego.build.semantic.TypedAst.{BoolLit, CaseLitDo, CaseSomeTypeDo, CaseTypeDo, CollConsExp, EnumLit, ForComprehensionExp, NoneExp, NumLit, ObjectNav, StrLit, TupleGenerator}
import luego.build.{ExpressionTypeNotSupported, GenericSemanticErrOnChunk, SemanticError, WrongTypeForCondition, WrongTypeInExp}
import luego.types._
import luego.utils.functional.scalaz.ApplicativeHelper._
import scalaz.NonEmptyList._
import scalaz.{Failure, NonEmptyList, Success, Validation}

object StatementAnalyzer {

  /**
   * Wraps a single error into the failure shape that every method here returns.
   */
  private def failure[T](e: SemanticError): Failure[NonEmptyList[SemanticError], T] = Failure(NonEmptyList(e))

  /**
   * Checks one case arm against dependingOnExpType, the type of the matched expression, and
   * returns the typed arm together with the context left after the arm's statements.
   */
  def processCaseDoExpr(gamma: TypeContext, caseDo: CaseDo, dependingOnExpType: LGType,
                        importsDef: ImportsDef):
  Validation[NonEmptyList[SemanticError],(TypeContext, TypedAst.CaseDo)] = {
    caseDo match {
      case LiteralCaseDo(litExp, statements, pos) =>
        // Only string, number, boolean, None and enumeration literals are accepted as literal case
        // patterns. A text literal matched against an enumeration is a value of that enumeration.
        val exp = ExpressionAnalyzer.annotateExpecting(gamma, litExp, dependingOnExpType, importsDef) match {
          case Success(exp1 @ StrLit(_)) => exp1
          case Success(exp1 @ NumLit(_, _)) => exp1
          case Success(exp1 @ BoolLit(_)) => exp1
          case Success(exp1 @ NoneExp) => exp1
          case Success(exp1 @ EnumLit(_)) => exp1
          // Any other well-typed expression, such as a computed value, is rejected; the `return`
          // leaves the whole method rather than only this match.
          case Success(_) => return failure(ExpressionTypeNotSupported(litExp))
          case Failure(e) => return Failure(e)
        }
        // A literal pattern binds no name, so the arm's statements are checked directly in gamma.
        processStatements(gamma, statements, importsDef) match {
          case Success((blStatements, context)) =>
            Success(context, CaseLitDo(exp, blStatements))
          // coerceSuccess keeps the same errors but changes the success type so it fits this
          // method's result.
          case f @ Failure(_) => f.coerceSuccess
        }

      case TypeInstanceCaseDo(id, tn, where, statements, pos) =>
        tn match {
          case Some(tnn) =>

            // The written type name is looked up among the imported types by its full name, and
            // only the first match is used if several share that name.
            val possibleBETs = importsDef.getBETBySimpleName(tnn.pname.fullName)

            possibleBETs.headOption match {
              case Some(foundType) =>
                // The bound id lives in a child context of gamma, so the where guard and the
                // statements can both see it without changing gamma itself.
                val localEnv = new TypeContext(
                  environment = Map(id -> foundType),
                  parent = Some(gamma)
                )
                // The guard and the statements are checked independently rather than one after the
                // other, so that errors from both can be reported together.
                val whereVal = where.map(w => annotate(localEnv, w, importsDef))
                val statementsVal = processStatements(localEnv, statements, importsDef)
                (whereVal, statementsVal) match {
                  case (Some(Success(w)), Success((blStatements, context))) =>
                    Success(context, CaseTypeDo(id, foundType, Some(w), blStatements))
                  case (None, Success((blStatements, context))) =>
                    Success(context, CaseTypeDo(id, foundType, None, blStatements))
                  // When both fail, their error lists are joined with the guard's errors first.
                  case (Some(Failure(f1)), Failure(f2)) =>
                    Failure(f1.append(f2))
                  case (Some(f1 @ Failure(_)), _) => f1.coerceSuccess
                  case (_, f2 @ Failure(_)) => f2.coerceSuccess
                }

              case None =>
                Failure(NonEmptyList[SemanticError](GenericSemanticErrOnChunk(s"Type $tnn not found", caseDo)))
            }

          // Without a type name, the id is bound to the matched expression's own type, so this
          // case binds the whole value as it is.
          case None =>
            val localEnv = TypeContext(
              environment = Map(id -> dependingOnExpType),
              parent = Some(gamma)
            )

            val whereVal = where.map(w => annotate(localEnv, w, importsDef))
            val statementsVal = processStatements(localEnv, statements, importsDef)
            (whereVal, statementsVal) match {
              case (Some(Success(w)), Success((blStatements, context))) =>
                Success(context, CaseTypeDo(id, dependingOnExpType, Some(w), blStatements))
              case (None, Success((blStatements, context))) =>
                Success(context, CaseTypeDo(id, dependingOnExpType, None, blStatements))
              case (Some(Failure(f1)), Failure(f2)) =>
                Failure(f1.append(f2))
              case (Some(f1 @ Failure(_)), _) => f1.coerceSuccess
              case (_, f2 @ Failure(_)) => f2.coerceSuccess
            }
        }

      case SomeInstanceCaseDo(id, tn, where, statements, pos) =>
        println(s"StatementAnalyzer - SomeInstanceCaseDo($id, $tn, $where, $statements")
        tn match {
          case Some(tnn) =>

            // The same lookup as for typed instance cases: the first imported type with this full
            // name is used, and the id is bound to it.
            val possibleBETs = importsDef.getBETBySimpleName(tnn.pname.fullName)

            possibleBETs.headOption match {
              case Some(foundType) =>
                val localEnv = new TypeContext(
                  environment = Map(id -> foundType),
                  parent = Some(gamma)
                )
                val whereVal = where.map(w => annotate(localEnv, w, importsDef))
                val statementsVal = processStatements(localEnv, statements, importsDef)

                (whereVal, statementsVal) match {
                  case (Some(Success(w)), Success((blStatements, context))) =>
                    Success(context, CaseSomeTypeDo(id, foundType, Some(w), blStatements))
                  case (None, Success((blStatements, context))) =>
                    Success(context, CaseSomeTypeDo(id, foundType, None, blStatements))
                  case (Some(Failure(f1)), Failure(f2)) =>
                    Failure(f1.append(f2))
                  case (Some(f1 @ Failure(_)), _) => f1.coerceSuccess
                  case (_, f2 @ Failure(_)) => f2.coerceSuccess
                }

              case None =>
                Failure(NonEmptyList[SemanticError](GenericSemanticErrOnChunk(s"Type $tnn not found", caseDo)))
            }

          // Without a type name, the matched expression must have an OptionType, and the id takes
          // its inner type, e.g. OptionType(IntType) binds id as IntType.
          case None =>
            dependingOnExpType match {
              case OptionType(theOptionalType) =>
                val localEnv = TypeContext(
                  environment = Map(id -> theOptionalType),
                  parent = Some(gamma)
                )
                println("localEnv "+localEnv)

                val whereVal = where.map(w => annotate(localEnv, w, importsDef))
                val statementsVal = processStatements(localEnv, statements,
                  importsDef)

                (whereVal, statementsVal) match {
                  case (Some(Success(w)), Success((blStatements, modifiedContext))) =>
                    Success(modifiedContext, CaseSomeTypeDo(id, theOptionalType, Some(w), blStatements))
                  case (None, Success((blStatements, modifiedContext))) =>
                    Success(modifiedContext, CaseSomeTypeDo(id, theOptionalType, None, blStatements))
                  case (Some(Failure(f1)), Failure(f2)) =>
                    Failure(f1.append(f2))
                  case (Some(f1 @ Failure(_)), _) => f1.coerceSuccess
                  case (_, f2 @ Failure(_)) => f2.coerceSuccess
                }
              // Any non-option matched type is an error reported on the whole case.
              case _ =>
                Failure(NonEmptyList[SemanticError](GenericSemanticErrOnChunk(s"Type $dependingOnExpType must be an Option", caseDo)))
            }
        }
    }
  }

  /**
   * Type-checks one statement in gamma and returns the context that later statements in the same
   * body should see.
   */
  def processStatement(gamma: TypeContext, statement: LuegoAst.Statement,
                       importsDef: ImportsDef):
  Validation[NonEmptyList[SemanticError],(TypeContext, TypedAst.Statement)] = {
    statement match {
      // The imports are fixed for a whole body (ImportsDef), and the typed Import has no lowering.
      case imp@Import(qualifiedName, _, pos) =>
        failure(GenericSemanticErrOnChunk(s"import ${qualifiedName.fullName} is not supported inside a body; " +
          "imports belong to the package or decision definition", imp))
      // Every navigation is annotated, then the results are combined by foldValidations, and the
      // context is left unchanged.
      case NeedStatement(navs, pos) =>
        val navValidations = navs.map(nav => annotate(gamma, nav, importsDef))
        foldValidations(navValidations) match {
          case Success(navList) =>
            Success(gamma, TypedAst.NeedStatement(navList))
          case Failure(e) => Failure(e)
        }
      case InputParamModifier(on, rightSide, pos) =>
        val navVal = annotate(gamma, on, importsDef)
        val rightSideVal: Validation[NonEmptyList[SemanticError],
          TypedAst.Exp] = annotate(gamma, rightSide, importsDef)
        // The list order matters, because the success branch reads the target at index 0 and the
        // right side at index 1.
        foldValidations(List(navVal, rightSideVal)) match {
          case Success(elist) =>
            // The target is cast to ObjectNav, which relies on annotate returning an ObjectNav for
            // the `on` expression.
            Success(gamma, TypedAst.InputParamModifier(elist.head.asInstanceOf[ObjectNav], elist(1)))
          case Failure(e) => Failure(e)
        }
      case Assert(e, pos) => annotate(gamma, e, importsDef) match {
        case Success(exp) =>
          // The type must be exactly BooleanType; unlike declarations, no isA check is used here.
          if (exp.typeInfo == BooleanType)
            // Only the source line number of the position is kept in the typed node.
            Success(gamma, TypedAst.Assert(exp, pos.line))
          else
          // represents a failure in the type checking of the boolean expression
            Failure(NonEmptyList(WrongTypeForCondition(exp.typeInfo, e)))

        case f @ Failure(e) => f.coerceSuccess

      }
      case ValDecl(name, typeNameOpt, e, pos) => annotate(gamma, e, importsDef) match {
        case Success(tExpr) =>
          typeNameOpt match {
            case None =>
              // With no declared type, the name takes the inferred type of the expression.
              val modifiedContext = gamma.addElement(name, tExpr.typeInfo)
              Success(modifiedContext, TypedAst.ValDecl(name, tExpr))
            case Some(typeName) =>
              // There is a declared Type
              buildTypeFromTN(typeName)(using importsDef) match {
                case Success(declaredType) =>
                  // The expression's type must be a subtype of the declared type, and the name is
                  // recorded with the declared type rather than the inferred one.
                  if (LGType.isA(tExpr.typeInfo, declaredType)) {
                    val modifiedContext = gamma.addElement(name, declaredType)
                    tExpr match {
                      // An empty sequence literal is typed SeqType(NothingType); with a declared
                      // SeqType(IntType) it is rebuilt as CollConsExp(SeqType(IntType), e1), and
                      // likewise for Long, Double and Boolean elements. Any other declared type
                      // keeps the Nothing-typed node.
                      case CollConsExp(SeqType(NothingType), e1) =>
                        declaredType match {
                          case SeqType(IntType) =>
                            Success(modifiedContext, TypedAst.ValDecl(name, CollConsExp(SeqType(IntType), e1)))
                          case SeqType(LongType) =>
                            Success(modifiedContext, TypedAst.ValDecl(name, CollConsExp(SeqType(LongType), e1)))
                          case SeqType(DoubleType) =>
                            Success(modifiedContext, TypedAst.ValDecl(name, CollConsExp(SeqType(DoubleType), e1)))
                          case SeqType(BooleanType) =>
                            Success(modifiedContext, TypedAst.ValDecl(name, CollConsExp(SeqType(BooleanType), e1)))
                          case _ =>
                            Success(modifiedContext, TypedAst.ValDecl(name, tExpr))
                        }
                      case _ =>
                        Success(modifiedContext, TypedAst.ValDecl(name, tExpr))
                    }

                  }
                  else {
                    failure(GenericSemanticErrOnChunk(s"Expression type " +
                      s"${tExpr.typeInfo} is not a $declaredType", statement))
                  }

                // An unknown or invalid declared type name fails the declaration with that error.
                case Failure(e) => Failure(e)
              }
          }

        case Failure(e) => Failure(e)
      }
      case VarDecl(name, typeName, e, pos) => annotate(gamma, e, importsDef) match {
        case Success(tExpr) =>
          // With a declared type, the expression must be one and the variable takes the declared
          // type; otherwise it takes the expression's inferred type.
          typeName.map(tn => buildTypeFromTN(tn)(using importsDef)).getOrElse(Success(tExpr.typeInfo)) match {
            case Success(varType) if LGType.isA(tExpr.typeInfo, varType) =>
              val modifiedContext = gamma.addElement(name, varType)
              Success(modifiedContext, TypedAst.VarDecl(name, tExpr))
            case Success(varType) =>
              failure(GenericSemanticErrOnChunk(s"Expression type ${tExpr.typeInfo} is not a $varType", statement))
            case Failure(e) => Failure(e)
          }
        case Failure(e) => Failure(e)
      }
      case Assignment(name, e, pos) =>
        // The name may be declared in an enclosing scope, e.g. before a loop whose body assigns it.
        val theType = gamma.getElement(name)
        annotate(gamma, e, importsDef) match {
          case Success(tExpr) =>
            // The variable keeps its declared type, which the assigned expression must have.
            theType match {
              // Assignment never changes the context, since the variable's type is already
              // recorded.
              case Some(t) if LGType.isA(tExpr.typeInfo, t) => Success(gamma, TypedAst.Assignment(name, tExpr))
              case Some(t) => failure(WrongTypeInExp(t, tExpr.typeInfo, e))
              case None => failure(GenericSemanticErrOnChunk(s"The variable '$name' is unknown", statement))
            }
          case Failure(e) => Failure(e)
        }
      case BlockStatement(statements, pos) =>
        processStatements(gamma, statements, importsDef) match {
          // Names declared inside do not leak out.
          case Success((typeStatements, _)) => Success(gamma, TypedAst.BlockStatement(typeStatements))
          case f @ Failure(_) => f.coerceSuccess
        }
      case Log(e, pos) => annotate(gamma, e, importsDef) match {
        // Log accepts an expression of any type.
        case Success(tExpr) => Success(gamma, TypedAst.Log(tExpr))
        case Failure(e) => Failure(e)
      }
      case DoNothing(pos) =>
        Success(gamma, TypedAst.DoNothing)
      case While(cond, statements, isExactly, maxIterations, isDo, pos) =>
        // The condition and the iteration limit are annotated separately, so failures in both can
        // be joined in the last case below.
        val condVal = annotate(gamma, cond, importsDef)
        val maxVal = annotate(gamma, maxIterations, importsDef)

        (condVal, maxVal) match {
          case (Success(cexp), Success(mexp)) =>
            // Both checks are exact equalities: the condition must be BooleanType and the limit
            // must be IntType. The body is only checked when both hold.
            if (cexp.typeInfo == BooleanType && mexp.typeInfo == IntType) {
              processStatements(gamma, statements, importsDef) match {
                case Success((typedStatements, modifiedContext)) =>
                  // Unlike a block, the context after the loop body is returned, so names declared
                  // in the body remain in the result.
                  Success(modifiedContext, TypedAst.While(cexp, typedStatements, isExactly, mexp, isDo))
                case f @ Failure(e) => f.coerceSuccess
              }
            } else {
              // This may represents wrong types for 2 errors, in the condition and in the maxIterations expressions
              if (cexp.typeInfo != BooleanType &&
                mexp.typeInfo != IntType) {
                // Both wrong types are reported together, with the condition error first.
                Failure(NonEmptyList(
                  WrongTypeForCondition(cexp.typeInfo, cond),
                  WrongTypeInExp(IntType, mexp.typeInfo, maxIterations)
                ))
              }
              else if (cexp.typeInfo != BooleanType) {
                Failure(NonEmptyList(WrongTypeForCondition(cexp.typeInfo, cond)))
              }
              else {
                Failure(NonEmptyList(WrongTypeInExp(IntType, mexp.typeInfo, maxIterations)))
              }
            }
          case (Success(_), f @ Failure(_)) => f.coerceSuccess
          case (f1 @ Failure(_), Success(_)) => f1.coerceSuccess
          case (Failure(f1), Failure(f2)) => Failure(f1.append(f2))
        }

      // The matched expression is typed first, because every case needs its type to check patterns
      // and to bind names.
      case patternMatchingDo@PatternMatchDo(e, cases, pos) =>
        val dependsOnExpVal = annotate(gamma, e, importsDef)

        dependsOnExpVal match {
          case Success(dependsOnExp) =>
            // Every case is checked against the same gamma and the matched type, so names bound in
            // one case are not visible in another.
            val casesDoVal = cases.toList.map(caseExpr =>
              processCaseDoExpr(gamma, caseExpr, dependsOnExp.typeInfo, importsDef)
            )

            foldValidations(casesDoVal) match {
              case Success(subStatements) =>
                // The contexts returned by the cases are dropped, and only the typed cases are
                // kept, in source order.
                Success(gamma, TypedAst.PatternMatchingDo(dependsOnExp, subStatements.map(_._2)))
              case f @ Failure(_) => f.coerceSuccess
            }

          case f @ Failure(_) => f.coerceSuccess
        }

      // The iterators are checked by building a synthetic for-comprehension whose result is a
      // sequence with one tuple per iterator, made of the iterator's name as a string and the
      // variable itself; e.g. iterators x and y yield SeqCons(("x", x), ("y", y)).
      case ForStatement(iterators, statements, pos) =>

        val tuplesExp: Seq[LuegoAst.Exp] = iterators.map { b =>
          LuegoAst.TupleExp(
            List(
              LuegoAst.StringLiteral(b.id),
              LuegoAst.QualifiedIdentifierWithPos(QualifiedIdentifier(b.id, List.empty), None)
            )
          )}

        val tupleCollExp: LuegoAst.Exp = LuegoAst.SeqCons(tuplesExp)
        val forComp: LuegoAst.ForComprehension = LuegoAst.ForComprehension(
          iterators,
          tupleCollExp
        )

        ExpressionAnalyzer.annotateForComprehension(gamma, forComp, importsDef) match {
          case Success(tfr @ ForComprehensionExp(_, _, _)) =>

            // Each loop variable takes the element type of the collection it ranges over, as found
            // by annotateForComprehension.
            val tupleGen = TupleGenerator(
              variables = tfr.bindings.map{
                b => (b.id, b.collectionType.elementType)
              },
              exp = tfr
            )

            // The body is checked in a child of gamma that holds the loop variables; that context
            // is dropped afterwards and gamma is returned.
            val extendEnv = TypeContext(tupleGen.variables.toMap, Some(gamma))
            processStatements(extendEnv, statements, importsDef) match {
              case Success((typedStatements, _)) =>
                Success(gamma, TypedAst.ForStatement(tupleGen, typedStatements.toList))
              case f @ Failure(_) => f.coerceSuccess
            }
          case Failure(e) => Failure(e)
        }

    }
  }

}

package luego.build.decisions

import luego.build.semantic.{ExpressionAnalyzer, TypeContext, TypedAst}
import luego.build._
import luego.parsers.LuegoParser
import luego.build.parsing._
import luego.build.transform.LuegoOptimizer
import luego.runtime.execlogic.Exp
import luego.types.{ImportsDef, LGType}

import scala.collection.mutable
import scalaz.{Failure, Success}

case class ErrorReport(errorMap: Map[String, List[BuildError]]) {
  override def toString: String = {
    (for {(k,v) <- errorMap
         err <- v}
      yield(k + " - "+err)).mkString("\n")
  }
}

object DMBuilder {

  /**
   * Stages run in order: type check, declared-type check, then transform and optimize. A failing
   * stage stops the later ones, so Left holds only that stage's errors.
   */
  def buildModel(model: DTDecisionModel): Either[ErrorReport, Map[String, Exp]] = {
    //step1. analyze semantics of each node value expression
    val analysisRes: mutable.Map[DecisionNode, scalaz.ValidationNel[DecisionNodeError, TypedAst.Exp]] = typeCheckModel(model)
    // Errors are keyed by node name, so two failing nodes with the same name leave only one entry
    // after toMap.
    val errors = analysisRes.filter(_._2.isFailure).map {
      case(k,v) => {
        // This match cannot fail, because only failures pass the filter above.
        val Left(e) = v.toEither
        k.name -> e.list.toList
      }
    }

    if(errors.isEmpty) { //no errors
      val typedExpressionMap: Map[DecisionNode, TypedAst.Exp] = extractMapOfTExpr(analysisRes)
      //check if any TExpr type is incompatible with its node signature
      val nodeTypeErrors = typedExpressionMap
          .filter{ case (node, texp) => !LGType.isA(texp.typeInfo, node.declaredType)}
          .map{ case(node, texp) => WrongOutputType(node.declaredType, texp.typeInfo, node.name) }
          .toList

      if (nodeTypeErrors.isEmpty) {
        //step2. build IR and then Exp for each node
        val irExprMap: Map[String, Exp] = TransformDecModel.transformModel(model, typedExpressionMap)
            .map { case (k,v) => (k.name, v) } //map Node -> Exp to NodeName -> Exp
        val optimizedExpMap = LuegoOptimizer.optimize(irExprMap)

        Right(optimizedExpMap) //return map of executable expressions
      } else {
        // These errors are filed under the model name, not under each node's name.
        Left(ErrorReport(Map(model.name -> nodeTypeErrors)))
      }
    } else {
      Left(ErrorReport(errors.toMap))
    }
  }


  /**
   * DTDecisionModel has a tree structure of DecisionNodes. The TypeContext of a DecisionNode contains
   * the declared types of all of its child nodes. An InfoNode with an alias is also reachable under its alias.
   */
  private def typeContextForDecisionNode(childNodes: List[DecisionNode], parent: Option[TypeContext] = None): TypeContext = {

    val environment = childNodes.flatMap{ cn =>
      cn match {
        // The node is bound under both its alias and its own name. In toMap, a later duplicate key
        // replaces an earlier one.
        case InfoNode(_,Some(alias),_) =>
          List( alias -> cn.declaredType, //the aliased node is bound under both names
                cn.name -> cn.declaredType )
        case _ =>
          List( cn.name -> cn.declaredType )
      }
    }

    TypeContext(environment.toMap, parent)
  }


  def typeCheckModel(model: DTDecisionModel) = {
    val resultMap: mutable.Map[DecisionNode, scalaz.ValidationNel[DecisionNodeError, TypedAst.Exp]] = mutable.Map()

    def loop(node: DecisionNode, gamma: TypeContext): Unit = {
      //do a post-order traversal and compute the result type at each node
      node.childrenNodes.foreach(c => loop(c, gamma))

      //step1 - parse logic definition code of this node
      val valueExpr = LuegoParser.parseSource( node.logicDefinition
                                             , model.fileLocation
                                             , true)
      val result: scalaz.ValidationNel[DecisionNodeError, TypedAst.Exp] = valueExpr match {
        case ParseSuccess(matched) =>

          //see if there are child nodes and calculate parent type context if so
          val parentGamma =
            if(node.childrenNodes.isEmpty)
              gamma
            else
              DMBuilder.typeContextForDecisionNode(node.childrenNodes, Some(gamma))

          // The model package wildcard comes first, then node imports, then model imports.
          ExpressionAnalyzer.annotate(parentGamma, matched, ImportsDef( (model.pack,"*")::node.imports:::model.imports )) match {
            case Success(exp) =>
              if(LGType.isA(exp.typeInfo, node.declaredType)) {
                scalaz.Success(exp)
              } else {
                scalaz.Failure(
                  scalaz.NonEmptyList(
                    DecisionNodeError(model.name, node.name, WrongTypeInExp(node.declaredType, exp.typeInfo, matched)
                    )))
              }
            case Failure(errors) =>
              scalaz.Failure(errors.map{ e => DecisionNodeError(model.name, node.name, e)})
          }
        // All syntax errors are kept, with the first one at the head.
        case er@ParseError(_,_) =>
          scalaz.Failure(scalaz.NonEmptyList.nel(
            DecisionNodeError(model.name, node.name, SyntacticError(er.head.getMessage, er.head.getPosition))
            , scalaz.IList.fromList(
              er.tail.map(se =>
                DecisionNodeError(model.name, node.name, SyntacticError(se.getMessage, se.getPosition))
              ))))

      }
      // A node reached twice keeps only its last result.
      resultMap.put(node, result)
    }

    // Only nodes reachable from the default output node are checked.
    loop(model.defaultOutputNode, TypeContext(model.inputParams.toMap))
    resultMap
  }

  def extractMapOfTExpr(analysisRes: mutable.Map[DecisionNode, scalaz.ValidationNel[DecisionNodeError, TypedAst.Exp]]): Map[DecisionNode, TypedAst.Exp] = {
    val mmap = mutable.Map[DecisionNode, TypedAst.Exp]()
    analysisRes.foreach {
      // Failed nodes are left out of the result. buildModel calls this only when no failures
      // exist.
      case (node, scalaz.Success(te)) =>
        mmap.put(node, te)
      case (node, scalaz.Failure(f)) =>
        //todo error handling
        println(s"No TExp could be produced for node ${node.name}: $f")
    }
    mmap.toMap
  }

}

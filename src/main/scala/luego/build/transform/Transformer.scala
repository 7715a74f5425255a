/*
 * Lowers the typed syntax tree from semantic analysis into the runtime's execlogic tree, one node
 * at a time. transformRec handles expressions, transformStatementRec handles statements, and
 * transformCaseDo handles the cases of statement-level matches. The three call each other, so
 * expressions inside statements and statements inside loops, blocks, cases and block expressions
 * all go through the same functions. Nothing is shared between calls. Each call builds new
 * execlogic nodes from its input. Constructs with no runtime counterpart are rewritten from
 * others: OR becomes "at least one true", inequality becomes negated equality, intervals become
 * pairs of comparisons, and comprehensions become nested FlatMap and FunctorMap nodes.
 */
package luego.build.transform

import luego.build.semantic.TypedAst
import luego.build.semantic.TypedAst._
import luego.enums.Operators
import luego.runtime.execlogic
import luego.runtime.values.EnumVal
import luego.types._

object Transformer {

  /**
   * Each of the three case shapes keeps its pattern data (literal, or variable name and entity
   * type) and lowers its optional guard and its body. Body statements that lower to None are
   * dropped by flatMap, so a body of only DoNothing becomes an empty list.
   */
  def transformCaseDo(caseDo:TypedAst.CaseDo):execlogic.CaseDo = {

    caseDo match {
      case CaseLitDo(exp, sttms) =>
        val irLitExpr = transformRec(exp)
        val stmListIr = sttms.flatMap(transformStatementRec)
        execlogic.LitCaseDo(irLitExpr, stmListIr)
      case CaseTypeDo(varName, entityType, whereOpt, sttms) =>
        val irWhereOpt = whereOpt.map(transformRec)
        val stmListIr = sttms.flatMap(transformStatementRec)
        execlogic.CaseTypeDo(varName, entityType, irWhereOpt, stmListIr)
      case CaseSomeTypeDo(varName, entityType, whereOpt, sttms) =>
        val irWhereOpt = whereOpt.map(transformRec)
        val stmListIr = sttms.flatMap(transformStatementRec)
        execlogic.CaseSomeTypeDo(varName, entityType, irWhereOpt, stmListIr)
    }
  }

  /**
   * Returns an Option so that DoNothing can produce no runtime statement. Every caller flatMaps
   * the result, which removes those entries and keeps the other statements in their original
   * order.
   */
  def transformStatementRec(stmt:TypedAst.Statement):Option[execlogic.Statement] = {

    stmt match {
      case NeedStatement(exps) =>
        val expsIr = exps.map(transformRec)
        Some(execlogic.Need(expsIr))
      case InputParamModifier(l, r) =>
        val lvalue = transformRec(l)
        val rvalue = transformRec(r)
        Some(execlogic.ParamModifier(lvalue, rvalue))
      case ValDecl(name, e) =>
        val eIr = transformRec(e)
        Some(execlogic.Let(name, eIr))
      case VarDecl(name, e) =>
        val eIr = transformRec(e)
        Some(execlogic.Var(name, eIr))
      case Assignment(name, e) =>
        val eIr = transformRec(e)
        Some(execlogic.Assign(name, eIr))
      case Log(e) =>
        val eIr = transformRec(e)
        Some(execlogic.Log(eIr))
      case DoNothing => None
      case Assert(e, line) =>
        val eIr = transformRec(e)
        Some(execlogic.Assert(eIr, line))
      // The same typed node covers both loop forms. isDo selects DoWhile, whose constructor takes
      // the body before the condition, while While takes the condition first. The exact flag is
      // passed through unchanged, and the iteration limit is itself an expression that is lowered
      // like any other.
      case While(condition, loopBody, exact, maxIter, isDo) =>
        val conditionIr = transformRec(condition)
        val loopBodyIr = loopBody.flatMap(transformStatementRec).toList
        val maxIterIr = transformRec(maxIter)
        if (isDo)
          Some(execlogic.DoWhile(loopBodyIr, conditionIr, exact, maxIterIr))
        else
          Some(execlogic.While(conditionIr, loopBodyIr, exact, maxIterIr))
      case PatternMatchingDo(onExpression, cases) =>
        val irOnExpression = transformRec(onExpression)

        val irCases = cases.map(transformCaseDo)

        Some(execlogic.PatternMatchDo(irOnExpression, irCases.toList))
      case ForStatement(generator, list) =>
        val irGenerator = transformRec(generator)
        val irList = list.flatMap(transformStatementRec)
        Some(execlogic.ForStmt(irGenerator, irList))
      // The runtime has no statement block: the statements become the body of a match on true
      // with a single case, which runs them once.
      case BlockStatement(list) =>
        Some(execlogic.PatternMatchDo(execlogic.BLit(true), List(execlogic.LitCaseDo(execlogic.BLit(true), list.flatMap(transformStatementRec)))))
    }
  }

  def transformRec(expr:TypedAst.Exp):execlogic.Exp = {

    expr match {
      // A leading "$" marks a system variable, so an id such as "$a" becomes SysVar("$a") and "a"
      // becomes Ref("a"). The variable's type in the first field is not carried over.
      case VarRef(_, id) => if (id.startsWith("$")) execlogic.SysVar(id) else execlogic.Ref(id)
      // Only the origin expression is lowered. The navigation elements are passed through as they
      // are.
      case ObjectNav(orig, elems) => execlogic.Nav(transformRec(orig), elems)
      case TupleElement(index, typeAnnotation, path) =>
        execlogic.TupProj(transformRec(path), index, typeAnnotation)
      case ToString(e) => execlogic.ToStr(transformRec(e))
      case StrLen(e) => execlogic.SLen(transformRec(e))
      case BoolLit(b) => execlogic.BLit(b)
      case StrLit(s) => execlogic.SLit(s)
      case EnumLit(e: EnumVal) => execlogic.EnumLit(e)
      // The numeric type picks the parse. Only Int, Long and Double are matched here, and any
      // other type raises a MatchError.
      case NumLit(t, n) =>
        t match {
          case IntType => execlogic.ILit(n.toInt)
          // The last character of the literal text is cut off before parsing, so "42L" becomes
          // "42" and then 42L. A Long literal without that trailing character would lose its last
          // digit.
          case LongType => execlogic.LLit(n.substring(0, n.length-1).toLong)
          case DoubleType => execlogic.DLit(n.toDouble)
        }
      case BigIntLit(v) => execlogic.BILit(v)
      case BigDecimalLit(v) => execlogic.BDLit(v)
      case DateLit(year, month, day) => execlogic.DateLit(year, month, day)
      case DateTimeLit(year, month, day, hour, minutes, seconds) =>
        execlogic.DTimeLit(year, month, day, hour, minutes, seconds)

      case Convert(e, from, to) => execlogic.Convert(transformRec(e), from, to)
      case RangeExpr(fromExp, toExp, stepExpOpt, inclusive) =>
        execlogic.RangeCons(transformRec(fromExp), transformRec(toExp), stepExpOpt.map(transformRec), inclusive)
      // Unlike RangeExpr, the bounds are not expressions. They are passed as they are, together
      // with the enum type.
      case EnumRangeExpr(enumType, from, to, inclusive) =>
        execlogic.ERangeCons(enumType, from, to, inclusive)

      // The result type in the first field is dropped. The runtime node gets only the two lowered
      // operands and the operator.
      case BinaryArithmetic(_, l, op, r) =>
        val lexec = transformRec(l)
        val rexec = transformRec(r)
        execlogic.BinAr(lexec, op, rexec)

      case ArrayBinaryArithmetic(_, collExpr, elemType, op, elemExpr) =>
        val collExecExpr = transformRec(collExpr)
        val elemExecExpr = transformRec(elemExpr)
        execlogic.ArrBinAr(collExecExpr, elemType, op, elemExecExpr)

      case Coalescing(_, optExp, elseExp) =>
        val irOptExp = transformRec(optExp)
        val irElseExp = transformRec(elseExp)

        execlogic.Coalescing(irOptExp, irElseExp)

      case Equals(l, r) =>
        val lir = transformRec(l)
        val rir = transformRec(r)
        execlogic.Eq(lir, rir)

      // The runtime has no inequality node, so a != b is lowered to Not(Eq(a, b)).
      case NotEqual(l, r) =>
        val lir = transformRec(l)
        val rir = transformRec(r)
        execlogic.Not(execlogic.Eq(lir, rir))

      // Only the left operand's static type picks the comparison node. String enums get EnumComp,
      // which also carries the enum type. Text, dates, date-times and booleans get their own
      // nodes, and every other type falls through to the numeric NComp.
      case BinComp(l, op, r) =>
        val lir = transformRec(l)
        val rir = transformRec(r)
        l.typeInfo match {
          case enumValSet:StringEnumType =>
            execlogic.EnumComp(enumValSet, lir, op, rir)
          case TextType =>
            execlogic.SComp(lir, op, rir)
          case LocalDateType =>
            execlogic.DComp(lir, op, rir)
          case LocalDateTimeType =>
            execlogic.DTimeComp(lir, op, rir)
          case BooleanType =>
            execlogic.BComp(lir, op, rir)
          case _ =>
            execlogic.NComp(lir, op, rir)
        }

      // An interval test becomes two comparisons around the checked value: lower op e and e op
      // upper. For an interval from 1 inclusive to 5 exclusive this gives 1 <= e and e < 5. InOp
      // joins them with And. OutOp uses AtLeast(1, expect = false), so the value is outside when
      // at least one side is false.
      case TypedAst.IntervalExp(e, op, lval, l, r, rval) =>
        val checkExpr = transformRec(e)
        val lowerExprIr = transformRec(l)
        val higherExprIr = transformRec(r)

        // Both bounds map to a less-than operator, because the checked value sits on the right of
        // the lower comparison and on the left of the upper one. An unmatched bound kind raises a
        // MatchError.
        val lcompOp = lval match {
          case Operators.Inclusive => Operators.LtEq
          case Operators.Exclusive => Operators.Lt
        }
        // The checked value's type picks the comparison node, with dates first and then numeric
        // types through the guard, then text. A value of any other type raises a MatchError here.
        val leftCond = e.typeInfo match {
          case LocalDateType =>
            execlogic.DComp(lowerExprIr, lcompOp, checkExpr)
          case LocalDateTimeType =>
            execlogic.DTimeComp(lowerExprIr, lcompOp, checkExpr)
          case t if LGType.isNumericType(t) =>
            execlogic.NComp(lowerExprIr, lcompOp, checkExpr)
          case TextType =>
            execlogic.SComp(lowerExprIr, lcompOp, checkExpr)
        }
        val rcompOp = rval match {
          case Operators.Inclusive => Operators.LtEq
          case Operators.Exclusive => Operators.Lt
        }
        val rightCond = e.typeInfo match {
          case LocalDateType =>
            execlogic.DComp(checkExpr, rcompOp, higherExprIr)
          case LocalDateTimeType =>
            execlogic.DTimeComp(checkExpr, rcompOp, higherExprIr)
          case t if LGType.isNumericType(t) =>
            execlogic.NComp(checkExpr, rcompOp, higherExprIr)
          case TextType =>
            execlogic.SComp(checkExpr, rcompOp, higherExprIr)
        }

        op match {
          case Operators.InOp => execlogic.And(List(leftCond, rightCond))
          case Operators.OutOp => execlogic.AtLeast(execlogic.ILit(1), expect = false, List(leftCond, rightCond))
        }

      // The candidate values are packed into a Coll whose element type is LGType.commonType of the
      // candidates' types, and membership is tested with CollContains. With negation set, the same
      // test is wrapped in Not.
      case IsOneOf(e, negation, expressions) =>
        val valuesCollectionExpr = expressions.map(transformRec)
        val valueExpr = transformRec(e)
        negation match {
          case false => execlogic.CollContains(
            execlogic.Coll(LGType.commonType(expressions.map(_.typeInfo)), valuesCollectionExpr),
            valueExpr)
          case true => execlogic.Not(execlogic.CollContains(
            execlogic.Coll(LGType.commonType(expressions.map(_.typeInfo)), valuesCollectionExpr),
            valueExpr))
        }
      case Contains(col, e) =>
        val colExprIr = transformRec(col)
        val eExprIr = transformRec(e)
        execlogic.CollContains(colExprIr, eExprIr)

      case PresenceCheck(e, flag) =>
        val lir = transformRec(e)
        execlogic.Present(lir, flag)
      case DictContainsKey(d, k) =>
        val lir = transformRec(d)
        val rir = transformRec(k)
        execlogic.DictContainsK(lir, rir)
      case DictLookup(_, d, k) =>
        val lir = transformRec(d)
        val rir = transformRec(k)
        execlogic.DictLookup(lir, rir)

      // Here e is the collection being tested. The listed candidates are gathered into a Coll with
      // their common type, just as IsOneOf does.
      case ContainsOneOf(e, collExpr) =>
        val collExecExpr = transformRec(e)
        val elemExecExpr = execlogic.Coll(LGType.commonType(collExpr.map(_.typeInfo)), collExpr.map(transformRec))
        execlogic.CollContainsOneOf(collExecExpr, elemExecExpr)
      // The declared types of the two identifiers are dropped. ScanL gets only the names and the
      // lowered collection, start value and body. Fold and FoldAnOption below follow the same
      // pattern.
      case ScanLeft(_, colExp, startExp, id1, id1Type, id2, id2Type, bodyExp) =>
        execlogic.ScanL(
          transformRec(colExp),
          transformRec(startExp),
          id1,
          id2,
          transformRec(bodyExp))
      case Fold(_, colExp, startExp, id1, id1Type, id2, id2Type, bodyExp) =>
        execlogic.FoldL(
          transformRec(colExp),
          transformRec(startExp),
          id1,
          id2,
          transformRec(bodyExp))
      case FoldAnOption(_, colExp, startExp, id1, id1Type, bodyExp) =>
        execlogic.FoldOptL(
          transformRec(colExp),
          transformRec(startExp),
          id1,
          transformRec(bodyExp))

      case IsA(e, typeName) =>
        val lir = transformRec(e)
        execlogic.IsA(lir, typeName)

      // The runtime And takes a list, so a binary and becomes a list of two items.
      case And(l, r) =>
        val lir = transformRec(l)
        val rir = transformRec(r)
        execlogic.And(List(lir, rir))

      case Or(l, r) =>
        val lir = transformRec(l)
        val rir = transformRec(r)
        // OR operator is an "at least 1 of"
        execlogic.AtLeast(execlogic.ILit(1), expect = true, List(lir, rir))

      // "None true" becomes "all false": each expression is wrapped in Not, and the results are
      // joined with And.
      case NoneTrueExp(expressions) =>
        val expressionsIr = expressions.map(e => execlogic.Not(transformRec(e)))
        execlogic.And(expressionsIr)

      case AndExp(expressions) =>
        val expressionsIr = expressions.map(transformRec)
        execlogic.And(expressionsIr)

      case AtLeastNTrueFalseExp(numExpr, b, expressions) =>
        val numRec = transformRec(numExpr)
        val expressionsIr = expressions.map(transformRec)
        execlogic.AtLeast(numRec, b, expressionsIr)

      // "At most n are b" is the same as "at least total minus n are not b". For five expressions
      // with at most 2 true, this gives AtLeast(5 - 2, expect = false): at least 3 must be false.
      // The total is counted now, and n is subtracted at runtime through BinAr.
      case AtMostNTrueFalseExp(numExpr, b, expressions) =>
        val numRec = transformRec(numExpr)
        val expressionsIr = expressions.map(transformRec)
        val totalPassedExpressions = expressionsIr.size
        execlogic.AtLeast(execlogic.BinAr(execlogic.ILit(totalPassedExpressions), Operators.Sub, numRec), !b, expressionsIr)
      case Negation(e) =>
        val lir = transformRec(e)
        execlogic.Not(lir)

      // String addition becomes a Concat over a list of two parts.
      case StrAdd(l, r) =>
        val lir = transformRec(l)
        val rir = transformRec(r)
        execlogic.Concat(List(lir, rir))

      case SizeOf(e) =>
        val lir = transformRec(e)
        execlogic.Size(lir)
      // Sum, Prod, Mean and MeanOption keep their numeric type t, while Empty keeps its flag b.
      case Sum(t, e) =>
        val lir = transformRec(e)
        execlogic.Sum(t, lir)
      case Prod(t, e) =>
        val lir = transformRec(e)
        execlogic.Prod(t, lir)
      case Mean(t, e) =>
        val lir = transformRec(e)
        execlogic.Mean(t, lir)
      case MeanOption(t, e) =>
        val lir = transformRec(e)
        execlogic.MeanOpt(t, lir)
      case Empty(b, e) =>
        val lir = transformRec(e)
        execlogic.Empty(b, lir)
      // The element types of Head, HeadOption, Last, LastOption and Reverse are dropped. Only the
      // lowered list expression is passed on.
      case Head(_, listExpr) =>
        execlogic.Head(transformRec(listExpr))
      case HeadOption(_, listExpr) =>
        execlogic.HeadOpt(transformRec(listExpr))
      case Last(_, listExpr) =>
        execlogic.Last(transformRec(listExpr))
      case LastOption(_, listExpr) =>
        execlogic.LastOpt(transformRec(listExpr))
      case Reverse(_, listExpr) =>
        execlogic.Reverse(transformRec(listExpr))
      case ZipWithIndex(_, e, startsAt) =>
        val eIr = transformRec(e)
        execlogic.ZipWithIndex(eIr, startsAt)
      case ConvertColl(_, convType, e) =>
        execlogic.ConvertColl(convType, transformRec(e))

      case DictPart(_, partType, e) =>
        execlogic.DictPart(partType, transformRec(e))

      case Conditional(_, c, t, e) =>
        val cIr = transformRec(c)
        val tIr = transformRec(t)
        val eIr = transformRec(e)
        execlogic.IfThenElse(cIr, tIr, eIr)
      case ApplyNativeFunctionExpr(_, fd, passedArgs) =>
        val passedArgsIr = passedArgs.map(transformRec)
        execlogic.NativeFunApp(fd, passedArgsIr)
      case Identity(_, e) =>
        val eIr = transformRec(e)
        execlogic.Identity(eIr)
      case ApplyDMAsFunctionExpr(_, dmd, passedArgs) =>
        val passedArgsIr = passedArgs.map(transformRec)
        // The decision model's nodeName is passed as a separate argument next to the model itself.
        execlogic.DecisionModelApp(dmd, dmd.nodeName, passedArgsIr)
      case ApplyDecisionAsFunctionExpr(_, dd, passedArgs, bodyExp) =>
        val passedArgsIr = passedArgs.map { case (k, v) => (k, transformRec(v)) }
        // The arguments are name and expression pairs, and only the values are lowered. bodyExp is
        // handed to DecisionApp as a typed tree and is not transformed.
        execlogic.DecisionApp(dd, passedArgsIr, bodyExp)
      case ApplyLambdaExpr(_, name, passedArgs) =>
        val passedArgsIr = passedArgs.map(transformRec)
        execlogic.LambdaApp(name, passedArgsIr)
      // The parameters and the captured values pass through unchanged. Only the lambda body is
      // lowered.
      case LambdaExp(params, valuesToCapture, body) =>
        val irBody = transformRec(body)
        execlogic.Lambda(params, valuesToCapture, irBody)
      case TupleConsExp(_, elements) =>
        execlogic.Tup(elements.map(transformRec))
      // The set's type annotation is not passed on. Dict keeps its key type but drops the value
      // type.
      case TypedAst.SetConsExp(typeAnnotation, elements) =>
        execlogic.SetCons(elements.map(transformRec))
      case TypedAst.DictConsExp(keyType, valuesType, elements) =>
        execlogic.Dict(keyType, elements.map(kv => (transformRec(kv._1), transformRec(kv._2))))
      // Sequences and non-empty sequences both become the same Coll with their inner type, so
      // non-emptiness is not recorded in the runtime node.
      case TypedAst.CollConsExp(SeqType(innerType), elements) =>
        execlogic.Coll(innerType, elements.map(transformRec))
      case TypedAst.CollConsExp(NESeqType(innerType), elements) =>
        execlogic.Coll(innerType, elements.map(transformRec))

      // Members become (name, lowered value) pairs in their original order, next to the object
      // type and id.
      case ObjectCons(ot, members, id) =>
        val memberNamesToElements:List[(String, execlogic.Exp)] = members.toList.map(me => (me.name, transformRec(me.value)))
        execlogic.Obj(ot, memberNamesToElements, id)

      case SomeConsExp(_, e) =>
        execlogic.SomeE(transformRec(e))
      case ConditionedValExp(whenExpr, valueExpr) =>
        execlogic.OptVal(transformRec(whenExpr), transformRec(valueExpr))
      case NoneExp =>
        execlogic.NoneE
      case FunctorMap(t, collExpr, id, idType, bodyExp) =>
        execlogic.FunctorMap(transformRec(collExpr), id, transformRec(bodyExp), t)

      case DictFunctorMap(t, collExpr, keyId, keyType, valueId, valueType, bodyExp) =>
        execlogic.DictMap(transformRec(collExpr), keyId, valueId, transformRec(bodyExp), t)

      case FlatMap(t, collExpr, id, idType, bodyExp) =>
        // The final None fills FlatMap's optional filter slot. Only the comprehension lowering
        // below puts a filter there.
        execlogic.FlatMap(transformRec(collExpr), id, transformRec(bodyExp), t, None)

      case Flatten(t, collExp) =>
        execlogic.Flatten(transformRec(collExp))

      case Find(t, collExp, varName, actualTypeOpt, lambdaExp) =>
        execlogic.Find(transformRec(collExp), varName, actualTypeOpt, transformRec(lambdaExp))

      case TakeDropWhile(_, collExpr, id, varType, lambdaExpr, isTakeWhile) =>
        execlogic.TakeDropWhile(transformRec(collExpr), id, varType, transformRec(lambdaExpr), isTakeWhile)

      case Filter(t, collExp, varName, actualTypeOpt, lambdaExp) =>
        execlogic.Filter(transformRec(collExp), varName, actualTypeOpt, transformRec(lambdaExp))

      case FilterDict(_, collExp, keyIdName, keyType, valueIdName, valueType, lambdaExp) =>
        execlogic.FilterDict(transformRec(collExp), keyIdName, keyType, valueIdName, valueType, transformRec(lambdaExp))

      case GroupBy(t, collExp, id, idType, lambdaExp) =>
        execlogic.GroupBy(transformRec(collExp), id, transformRec(lambdaExp))

      case Partition(t, collExp, id, idType, lambdaExp) =>
        execlogic.Partition(transformRec(collExp), id, transformRec(lambdaExp))

      case Reduce(t, collExp, leftId, leftIdType, rightId, rightIdType, lambdaExp) =>
        execlogic.ReduceL(transformRec(collExp), leftId, rightId, transformRec(lambdaExp))

      case ReduceOpt(t, collExp, leftId, leftIdType, rightId, rightIdType, lambdaExp) =>
        execlogic.ReduceOptL(transformRec(collExp), leftId, rightId, transformRec(lambdaExp))

      case SortWith(t, collExp, leftId, leftIdType, rightId, rightIdType, lambdaExp) =>
        execlogic.SortWith(transformRec(collExp), leftId, rightId, transformRec(lambdaExp))

      // There is no Exists node. The check is built from Find with the condition, and Empty with b
      // = false is then applied to Find's result.
      case TypedAst.Exists(listExpr, id, varType, conditionExpr) =>
        val irListExpr = transformRec(listExpr)
        val condExprIr = transformRec(conditionExpr)
        execlogic.Empty(b = false, execlogic.Find(irListExpr, id, Some(varType), condExprIr))

      // Count and ForAll keep the variable's type, whereas Exists wraps it in Some for Find.
      case TypedAst.Count(listExpr, id, varType, conditionExpr) =>
        val irListExpr = transformRec(listExpr)
        val condExprIr = transformRec(conditionExpr)
        execlogic.Count(irListExpr, id, varType, condExprIr)

      case TypedAst.ForAll(listExpr, id, varType, conditionExpr) =>
        val irListExpr = transformRec(listExpr)
        val condExprIr = transformRec(conditionExpr)
        execlogic.ForAll(irListExpr, id, varType, condExprIr)

      // The statements are lowered first, with DoNothing entries removed, and the body expression
      // gives the block's value.
      case TypedAst.Block(statements, bodyExpr) =>
        val stmtsRec = statements.flatMap(transformStatementRec)
        val irBody = transformRec(bodyExpr)

        execlogic.Block(stmtsRec.toList, irBody)

      // Each line becomes an OptVal that pairs its lowered condition with its lowered value.
      // FlattenList then combines these lines into one list expression.
      case CollectExp(tpe, elementsExprs) =>
        val lines = elementsExprs.map(line => {
          val irCond = transformRec(line.tCondition)
          val irValue = transformRec(line.tValue)

          execlogic.OptVal(irCond, irValue)
        })
        execlogic.FlattenList(lines)

      // The expression is built inside-out, walking the bindings from last to first. With bindings
      // a in A, then b in B, the first pass gives FunctorMap(B, b, Ref(b)) and the second wraps it
      // in FlatMap(A, a, that, type, filter of a). With no bindings the loop never runs and null
      // is returned.
      case TypedAst.Bindings(t, bindings) =>
        // The reversed loop runs the last-index branch first. That branch assigns prevExpr before
        // any FlatMap branch reads it.
        var prevExpr:execlogic.Exp = null
        for (i <- bindings.indices.reverse) {
          val currentBinding = bindings(i)
          if (i == bindings.size - 1) {
            val irCollExpr = transformRec(currentBinding.collection)
            val irOptFilter = currentBinding.optionalFilter.map(transformRec)
            val actualTypeOpt = currentBinding.typeOpt
            // The innermost binding's filter is applied as a Filter node around its collection.
            // Outer bindings instead pass their filter into FlatMap's filter slot.
            val collExprWithFilter = irOptFilter.fold(irCollExpr)(
              x => execlogic.Filter(irCollExpr, currentBinding.id, actualTypeOpt, x)
            )
            prevExpr = execlogic.FunctorMap(collExprWithFilter, currentBinding.id, execlogic.Ref(currentBinding.id), currentBinding.collectionType)
          } else {
            val irCollExpr = transformRec(currentBinding.collection)
            val irOptFilter = currentBinding.optionalFilter.map(transformRec)
            prevExpr = execlogic.FlatMap(irCollExpr, currentBinding.id, prevExpr, currentBinding.collectionType, irOptFilter)
          }
        }
        prevExpr
      // The message and the optional cause are plain strings, and each is wrapped in an SLit.
      case TypedAst.RaiseException(msg, causedByMsg) =>
        execlogic.RaiseException(execlogic.SLit(msg), causedByMsg.map(execlogic.SLit(_)))
      // The ??? expression becomes a RaiseException node with a fixed message, so transforming it
      // does not throw.
      case TripleQuestionMark =>
        execlogic.RaiseException(execlogic.SLit("Not implemented expression ???"), None)
      // Only the wrapped expression is transformed. The variables are discarded.
      case TupleGenerator(variables, exp) =>
        transformRec(exp)
      // The same inside-out building as Bindings is used, but the innermost level maps the body
      // expression instead of the identity. A binding with a typeOpt gets a Filter whose condition
      // is true, so it only narrows by type. The innermost binding's own filter goes into that
      // Filter, while outer bindings pass theirs to FlatMap.
      case TypedAst.ForComprehensionExp(typeAnnotation, bindings, bodyExp) =>
        var prevExpr: execlogic.Exp = null
        var prevCollectionType: CollectionTypeC = null
        for (i <- bindings.indices.reverse) {
          val currentBinding = bindings(i)
          if (i == bindings.size - 1) {
            val irCollExpr = transformRec(currentBinding.collection)
            val irOptFilter = currentBinding.optionalFilter.map(transformRec)
            val irBodyExpr = transformRec(bodyExp)

            // The annotation must be a collection type, or the cast throws. prevCollectionType is
            // set only here, so every outer FlatMap computes its type from this innermost mapped
            // type.
            prevCollectionType = LGType.mappedType(typeAnnotation.asInstanceOf[CollectionTypeC], bodyExp.typeInfo)

            prevExpr = irOptFilter match {
              case None =>
                val actualTypeOpt = currentBinding.typeOpt
                if (actualTypeOpt.isEmpty)
                  execlogic.FunctorMap(irCollExpr, currentBinding.id, irBodyExpr, prevCollectionType)

                // if there is type opt present, there is need for filter
                else {
                  val collExprWithFilter = execlogic.Filter(irCollExpr, currentBinding.id, actualTypeOpt, execlogic.BLit(true))
                  execlogic.FunctorMap(collExprWithFilter, currentBinding.id, irBodyExpr, prevCollectionType)
                }
              case Some(x) =>
                val collExprWithFilter = execlogic.Filter(irCollExpr, currentBinding.id, currentBinding.typeOpt, x)
                execlogic.FunctorMap(collExprWithFilter, currentBinding.id, irBodyExpr, prevCollectionType)
            }
          } else {
            val irCollExpr = transformRec(currentBinding.collection)
            val irOptFilter = currentBinding.optionalFilter.map(transformRec)
            if (currentBinding.typeOpt.isEmpty)
              prevExpr = execlogic.FlatMap(irCollExpr, currentBinding.id, prevExpr, LGType.flatMappedType(currentBinding.collectionType, prevCollectionType), irOptFilter)
            else {
              // if there is type opt present, there is need for filter
              prevExpr = execlogic.FlatMap(
                execlogic.Filter(irCollExpr, currentBinding.id, currentBinding.typeOpt, execlogic.BLit(b = true)),
                currentBinding.id,
                prevExpr,
                LGType.flatMappedType(currentBinding.collectionType, prevCollectionType),
                irOptFilter)
            }
          }
        }
        prevExpr
      // The container is removed, and its type t is not carried over.
      case TypedAst.Container(t, e) => transformRec(e)
      // The cases are lowered in order, each to the runtime case of the same shape with its guard,
      // if any, lowered. CaseNoTypeExp becomes CaseOtherwise with only its value, so its variable
      // name and guard are not kept.
      case PatternMatchingExp(t, matchedExp, cases, _) =>
        val dependsOn = transformRec(matchedExp)

        val irCases:List[execlogic.CaseExp] = (cases.map {
          case CaseTypeExp(_, varName, bet, valueExpr, whereOpt) =>
            val irValueExpr = transformRec(valueExpr)
            val irWhereOpt = whereOpt.map(transformRec)
            execlogic.CaseType(varName, bet, irValueExpr, irWhereOpt)
          case CaseSomeExp(_, varName, valueExpr, whereOpt) =>
            val irValueExpr = transformRec(valueExpr)
            val irWhereOpt = whereOpt.map(transformRec)
            execlogic.CaseSome(varName, irValueExpr, irWhereOpt)
          case CaseSomeOfTypeExp(_, varName, bet, valueExpr, whereOpt) =>
            val irValueExpr = transformRec(valueExpr)
            val irWhereOpt = whereOpt.map(transformRec)
            execlogic.CaseSomeOfType(varName, bet, irValueExpr, irWhereOpt)
          case CaseLitExp(_, litE, e) =>
            val irWhenExpr = transformRec(litE)
            val irThenExpr = transformRec(e)
            execlogic.CaseLit(irWhenExpr, irThenExpr)
          case CaseNoTypeExp(_, _, valueExpr, _) =>
            val irValueExpr = transformRec(valueExpr)
            execlogic.CaseOtherwise(irValueExpr)
          case _ =>
            ???
        })

        execlogic.PatternMatch(dependsOn, irCases)

      case unknown =>
        println(s"Transform: do not known how to transform $unknown")
        ???

    }
  }
}

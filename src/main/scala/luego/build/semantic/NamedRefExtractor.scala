/*
 * Collects the identifiers that a typed expression reads and that the given context does not
 * resolve locally. namedRefs walks a TypedAst.Exp recursively. Identifiers come only from VarRef
 * nodes, and the lists from child expressions are joined left to right with duplicates kept.
 * Blocks, lambdas, collection operators and generators bind names, so they recurse under a child
 * TypeContext that maps those names to types and has the enclosing context as parent. Each call
 * then drops the candidates that its own context's getLocalElement finds, so a name bound in a
 * nested scope is filtered at that scope's level. A node type with no matching case prints
 * diagnostics and throws.
 */
package luego.build.semantic

object NamedRefExtractor {

  def namedRefs(
                 tc: TypeContext,
                 exp: TypedAst.Exp
               ):List[String] = {

    // Curried so that n(tc) is an Exp => List[String] that can go straight into flatMap. Every
    // call passes the enclosing tc, so child expressions share the caller's scope.
    def n(tc:TypeContext)(e:TypedAst.Exp) = namedRefs(tc,e)

    val candidates = exp match {
      case _: TypedAst.BoolLit              => Nil
      case _: TypedAst.StrLit               => Nil
      case _: TypedAst.NumLit               => Nil
      case _: TypedAst.DateLit              => Nil
      case _: TypedAst.DateTimeLit          => Nil
      case _: TypedAst.BigIntLit            => Nil
      case _: TypedAst.BigDecimalLit        => Nil
      case _: TypedAst.EnumLit              => Nil
      // VarRef is the only node that yields a name. For `x + x` the result is List("x", "x"),
      // because concatenation keeps duplicates.
      case TypedAst.VarRef(_, id)     => List(id)
      // Only the origin of a navigation is walked, since the member name is not a variable
      // reference. For `a.b.c` the result is List("a").
      case TypedAst.ObjectNav(origin, _) => namedRefs(tc,origin)

      case TypedAst.BinaryArithmetic(_, e1, _, e2)              =>
        n(tc)(e1) ::: n(tc)(e2)
      case TypedAst.BinComp(left, _, right)            =>
        n(tc)(left) ::: n(tc)(right)
      case TypedAst.StrAdd(e1, e2)                =>
        n(tc)(e1) ::: n(tc)(e2)
      case TypedAst.And(e1, e2)                   =>
        n(tc)(e1) ::: n(tc)(e2)
      case TypedAst.IsA(e1, _)                    =>
        n(tc)(e1)
      case TypedAst.Or(e1, e2)                    =>
        n(tc)(e1) ::: n(tc)(e2)
      case TypedAst.Negation(e)                   => n(tc)(e)
      case TypedAst.AndExp(es)                    =>
        es.flatMap(n(tc))
      case TypedAst.IntervalExp(e, _, _, left, right, _) =>
        n(tc)(e) ::: n(tc)(left) ::: n(tc)(right)
      case TypedAst.AndExpWithO(es)                =>
        es.flatMap(n(tc))
      case TypedAst.AtLeastNTrueFalseExp(num, _, conditions) =>
        n(tc)(num) ::: conditions.flatMap(n(tc))
      case TypedAst.AtMostNTrueFalseExp(num, _, conditions) =>
        n(tc)(num) ::: conditions.flatMap(n(tc))
      case TypedAst.AtLeastNTrueExpWithO(num, conditions) =>
        n(tc)(num) ::: conditions.flatMap(n(tc))
      case TypedAst.NoneTrueExp(conditions)       =>
        conditions.flatMap(n(tc))
      case TypedAst.IsOneOf(e, _, values)            =>
        n(tc)(e) ::: values.flatMap(n(tc))

      case TypedAst.ContainsOneOf(e, values)           =>
        n(tc)(e) ::: values.flatMap(n(tc))

      case TypedAst.Contains(e, value)            =>
        n(tc)(e) ::: n(tc)(value)

      case TypedAst.FoldExp(_, e, _, lambdaExpOrFun)       =>
        n(tc)(e) ::: n(tc)(lambdaExpOrFun)

      case TypedAst.Coalescing(_, optExp, elseExp) =>
        n(tc)(optExp) ::: n(tc)(elseExp)

      case TypedAst.Equals(left, right)           =>
        n(tc)(left) ::: n(tc)(right)

      case TypedAst.NotEqual(left, right)           =>
        n(tc)(left) ::: n(tc)(right)

      case TypedAst.SizeOf(e)           =>
        n(tc)(e)

      case TypedAst.Head(_, e)           =>
        n(tc)(e)

      case TypedAst.HeadOption(_, e)           =>
        n(tc)(e)

      case TypedAst.Reverse(_, e)           =>
        n(tc)(e)

      case TypedAst.ZipWithIndex(_, e, _)           =>
        n(tc)(e)

      case TypedAst.TupleElement(_, _, e)           =>
        n(tc)(e)
      case TypedAst.Conditional(_, condExp, t1, t2)  =>
        n(tc)(condExp) ::: n(tc)(t1) ::: n(tc)(t2)

      case TypedAst.ApplyDMAsFunctionExpr(_, _, passedArgs)            =>
        passedArgs.flatMap(n(tc))

      case TypedAst.ApplyNativeFunctionExpr(_, _, passedArgs)            =>
        passedArgs.flatMap(n(tc))

      case TypedAst.ApplyLambdaExpr(_, _, passedArgs)         =>
        passedArgs.flatMap(n(tc))

      case TypedAst.SomeConsExp(_, e)                =>
        n(tc)(e)
      case TypedAst.ConditionedValExp(whenCondition, valueExpr) =>
        n(tc)(whenCondition) ::: n(tc)(valueExpr)
      case TypedAst.NoneExp                    => Nil

      case TypedAst.CollConsExp(_, passedArgs)           =>
        passedArgs.flatMap(n(tc))

      case TypedAst.TupleConsExp(_, passedArgs)           =>
        passedArgs.flatMap(n(tc))

      case TypedAst.RangeExpr(_, _, _, _)                    =>
        // the bounds should be candidates as well?
        Nil
      case TypedAst.EnumRangeExpr(_, _, _, _) =>
        Nil
      // Builds the block scope before reading any statement. Every ValDecl and VarDecl name maps
      // to the typeInfo of its initialiser, so a name declared later in the block is already in c
      // for earlier statements. If a name is declared twice, toMap keeps the last entry.
      case TypedAst.Block(statements, e)                    =>
        val c:TypeContext = TypeContext(
          statements.collect{
            case TypedAst.ValDecl(name, e) => (name, e.typeInfo)
            case TypedAst.VarDecl(name, e)   =>
              (name, e.typeInfo)
          }.toMap,
          Some(tc)
        )
        // The declarations' own values are read in the block scope as well.
        statements.toList.flatMap {
          case TypedAst.ValDecl(_, e) => namedRefs(c, e)
          case TypedAst.VarDecl(_, e) => namedRefs(c, e)
          case TypedAst.Assignment(_, e) => namedRefs(c, e)
          case TypedAst.Log(e) => namedRefs(c, e)
          // Assert reads only its expression; its second field contributes nothing.
          case TypedAst.Assert(e, _) => namedRefs(c, e)
          // Each navigation in a need statement is walked in block scope, so for a.b the origin a
          // becomes a candidate.
          case TypedAst.NeedStatement(navs) => navs.toList.flatMap(namedRefs(c, _))
          case TypedAst.InputParamModifier(nav, e) => namedRefs(c, nav) ::: namedRefs(c, e)
          // Nested statements are read as a block of their own, inside the names they bind.
          case TypedAst.BlockStatement(ss) => namedRefs(c, TypedAst.Block(ss, TypedAst.NoneExp))
          // The loop condition and the max expression are read in block scope. The body is wrapped
          // as a Block with NoneExp as its result, so declarations in the body get their own child
          // scope.
          case TypedAst.While(cond, ss, _, max, _) => namedRefs(c, cond) ::: namedRefs(c, max) ::: namedRefs(c, TypedAst.Block(ss, TypedAst.NoneExp))
          // The generator is read first, without its own variables bound. The body is then wrapped
          // in a TupleGenerator over g.variables, so the loop variables resolve locally only
          // inside the body.
          case TypedAst.ForStatement(g, ss) => namedRefs(c, g) ::: namedRefs(c, TypedAst.TupleGenerator(g.variables, TypedAst.Block(ss, TypedAst.NoneExp)))
          case TypedAst.PatternMatchingDo(e, cases) => namedRefs(c, e) ::: cases.toList.flatMap {
            // The case variable v of type t is bound over the case body. The optional guard w
            // becomes the wrapped block's final expression, or NoneExp if there is none, so the
            // guard also sees v.
            case TypedAst.CaseTypeDo(v, t, w, ss) => namedRefs(c, TypedAst.TupleGenerator(List(v -> t), TypedAst.Block(ss, w.getOrElse(TypedAst.NoneExp))))
            case TypedAst.CaseSomeTypeDo(v, t, w, ss) => namedRefs(c, TypedAst.TupleGenerator(List(v -> t), TypedAst.Block(ss, w.getOrElse(TypedAst.NoneExp))))
            case TypedAst.CaseLitDo(_, ss) => namedRefs(c, TypedAst.Block(ss, TypedAst.NoneExp))
          }
          // Statement kinds not listed above add no names.
          case _ => Nil
        } ::: namedRefs(c,e)

      case TypedAst.LambdaExp(params, _, body) =>
        // The lambda parameters form the whole local scope of the body; the enclosing context is
        // only the parent.
        val c:TypeContext = TypeContext(params.toMap,Some(tc))
        namedRefs(c,body)

      // The collection is read in the outer scope and the element variable is bound only for the
      // body. In map over xs with v, v + y gives ["xs"] from the collection and ["v", "y"] from
      // the body, before each level filters.
      case TypedAst.FunctorMap(_, coll, varId, varType, e) =>

        namedRefs(tc,coll) ::: namedRefs(TypeContext(Map(varId -> varType), Some(tc)),e)

      case TypedAst.FlatMap(_, coll, varId, varType, e) =>
        namedRefs(tc,coll) ::: namedRefs(TypeContext(Map(varId -> varType), Some(tc)),e)

      // The element variable takes its type from collType.elementType rather than from the fourth
      // field.
      case TypedAst.Filter(collType, coll, varId, _, e) =>
        namedRefs(tc,coll) ::: namedRefs(TypeContext(Map(varId ->
          collType.elementType), Some(tc)),e)

      case TypedAst.GroupBy(_, coll, varId, varType, e) =>
        namedRefs(tc,coll) ::: namedRefs(TypeContext(Map(varId -> varType), Some(tc)),e)

      case TypedAst.Partition(_, coll, varId, varType,
      e) =>
        namedRefs(tc,coll) ::: namedRefs(TypeContext(Map(varId -> varType), Some(tc)),e)

      // Both accumulator variables are bound together in one child context for the body.
      case TypedAst.Reduce(_,
        coll,
        varId1,
        varType1,
        varId2,
        varType2, e) =>
        namedRefs(tc,coll) ::: namedRefs(TypeContext(
          Map(
            varId1 -> varType1,
            varId2 -> varType2
          ), Some(tc)),e)

      case TypedAst.ReduceOpt(_,
        coll,
        varId1,
        varType1,
        varId2,
        varType2,
        e) =>
        namedRefs(tc,coll) ::: namedRefs(TypeContext(
          Map(
            varId1 -> varType1,
            varId2 -> varType2
          ), Some(tc)),e)

      case TypedAst.Exists(coll, varId, varType, e) =>
        namedRefs(tc,coll) ::: namedRefs(TypeContext(Map(varId -> varType), Some(tc)),e)

      case TypedAst.ForAll(coll, varId, varType, e) =>
        namedRefs(tc,coll) ::: namedRefs(TypeContext(Map(varId -> varType), Some(tc)),e)

      case TypedAst.Count(coll, varId, varType, e) =>
        namedRefs(tc,coll) ::: namedRefs(TypeContext(Map(varId -> varType), Some(tc)),e)

      case TypedAst.Fold(_,
        coll,
        _,
        varId1,
        varType1,
        varId2,
        varType2, e) =>
        namedRefs(tc,coll) ::: namedRefs(TypeContext(
          Map(
            varId1 -> varType1,
            varId2 -> varType2
          ), Some(tc)),e)

      case TypedAst.FoldAnOption(_,
        coll,
        _,
        varId1,
        varType1,
        e) =>
        namedRefs(tc,coll) ::: namedRefs(TypeContext(
          Map(
            varId1 -> varType1
          ), Some(tc)),e)

      // members is turned into a List so the result type matches the other branches.
      case TypedAst.ObjectCons(_, members, _)             =>
        members.flatMap(n(tc)).toList
      case TypedAst.MemberExp(_, _, value)    =>
        n(tc)(value)

      // The scrutinee is walked first, then every case node through the Case* branches below.
      case TypedAst.PatternMatchingExp(_, dependsOnExp, cases, _) =>
        n(tc)(dependsOnExp) ::: cases.flatMap(n(tc))

      // The case body is walked, then the optional where-guard, both in the current context.
      case TypedAst.CaseSomeExp(_, _, e, whereOpt)  =>
        n(tc)(e) ::: whereOpt.toList.flatMap(n(tc))

      case TypedAst.CaseSomeOfTypeExp(_, _, _, e, whereOpt) =>
        n(tc)(e) ::: whereOpt.toList.flatMap(n(tc))

      case TypedAst.CaseTypeExp(_, _, _, e, whereOpt) =>
        n(tc)(e) ::: (whereOpt.toList.flatMap(n(tc)))
      case TypedAst.CaseNoTypeExp(_, _, e, whereOpt) =>
        n(tc)(e) ::: (whereOpt.toList.flatMap(n(tc)))

      case TypedAst.CollectExp(_, elements) =>
        elements.flatMap(n(tc))

      case TypedAst.YieldElementWhen(_, tCondition, tValue) =>
        n(tc)(tCondition) ::: n(tc)(tValue)

      case TypedAst.Bindings(_, bindings) =>
        bindings.flatMap(n(tc))

      case TypedAst.ForComprehensionExp(_, bindings, e) =>
        bindings.flatMap(n(tc)) ::: n(tc)(e)

      // The source collection is read in the outer scope. The optional filter is read with id
      // bound to this binding's own typeInfo, so the filter can refer to the bound element.
      case b @ TypedAst.Binding(_, id, _, collection, optionalFilter) =>
        n(tc)(collection) ::: optionalFilter.toList.flatMap(namedRefs(TypeContext(Map(id -> b.typeInfo), Some(tc)), _))

      // Binds all listed variables in one child scope over e; the statement branches above build
      // these nodes to scope their bodies.
      case TypedAst.TupleGenerator(variables, e) =>
        namedRefs(TypeContext(variables.toMap, Some(tc)), e)
      case TypedAst.Empty(_, e) =>
        n(tc)(e)
      case TypedAst.Container(_, e) =>
        n(tc)(e)
      case TypedAst.ArrayBinaryArithmetic(_, e1, _, _, e2) => n(tc)(e1) ::: n(tc)(e2)
      case TypedAst.Convert(e, _, _)          => n(tc)(e)
      case TypedAst.ToString(e)               => n(tc)(e)
      case TypedAst.PresenceCheck(e, _)       => n(tc)(e)
      case TypedAst.DictContainsKey(d, k)     => n(tc)(d) ::: n(tc)(k)
      case TypedAst.DictLookup(_, d, k)       => n(tc)(d) ::: n(tc)(k)
      case TypedAst.TypeRef(_)                => Nil
      case TypedAst.StrLen(e)                 => n(tc)(e)
      case TypedAst.Sum(_, e)                 => n(tc)(e)
      case TypedAst.Prod(_, e)                => n(tc)(e)
      case TypedAst.Mean(_, e)                => n(tc)(e)
      case TypedAst.MeanOption(_, e)          => n(tc)(e)
      case TypedAst.Last(_, e)                => n(tc)(e)
      case TypedAst.LastOption(_, e)          => n(tc)(e)
      case TypedAst.ConvertColl(_, _, e)      => n(tc)(e)
      case TypedAst.DictPart(_, _, e)         => n(tc)(e)
      case TypedAst.Identity(_, e)            => n(tc)(e)
      // Each passed argument is a pair; only its second element, the argument expression, is
      // walked.
      case TypedAst.ApplyDecisionAsFunctionExpr(_, _, passedArgs, _) => passedArgs.map(_._2).flatMap(n(tc))
      case TypedAst.SetConsExp(_, passedArgs) => passedArgs.flatMap(n(tc))
      // For each entry the key names come before the value names, so {k1 -> v1} yields names from
      // k1 and then from v1.
      case TypedAst.DictConsExp(_, _, passedArgs) => passedArgs.flatMap { case (k, v) => n(tc)(k) ::: n(tc)(v) }
      case TypedAst.DictFunctorMap(_, coll, varId1, varType1, varId2, varType2, e) =>
        namedRefs(tc,coll) ::: namedRefs(TypeContext(Map(varId1 -> varType1, varId2 -> varType2), Some(tc)),e)
      case TypedAst.Flatten(_, coll)          => n(tc)(coll)
      case TypedAst.TakeDropWhile(collType, coll, varId, _, e, _) =>
        namedRefs(tc,coll) ::: namedRefs(TypeContext(Map(varId -> collType.elementType), Some(tc)),e)
      // The key variable takes dictType.keyType and the value variable takes dictType.elementType,
      // both bound only for the predicate body.
      case TypedAst.FilterDict(dictType, coll, varId1, _, varId2, _, e) =>
        namedRefs(tc,coll) ::: namedRefs(TypeContext(Map(varId1 -> dictType.keyType, varId2 -> dictType.elementType), Some(tc)),e)
      case TypedAst.SortWith(_, coll, varId1, varType1, varId2, varType2, e) =>
        namedRefs(tc,coll) ::: namedRefs(TypeContext(Map(varId1 -> varType1, varId2 -> varType2), Some(tc)),e)
      // The element variable takes its type from the first field t.
      case TypedAst.Find(t, coll, varId, _, e) =>
        namedRefs(tc,coll) ::: namedRefs(TypeContext(Map(varId -> t), Some(tc)),e)
      // The seed z is read in the outer scope like the collection; only the two step variables are
      // bound for e.
      case TypedAst.ScanLeft(_, coll, z, varId1, varType1, varId2, varType2, e) =>
        namedRefs(tc,coll) ::: namedRefs(tc,z) ::: namedRefs(TypeContext(Map(varId1 -> varType1, varId2 -> varType2), Some(tc)),e)
      case TypedAst.CaseLitExp(_, litE, e)    => n(tc)(litE) ::: n(tc)(e)
      // Neither of these nodes has a subexpression that is walked, so both add no names.
      case TypedAst.TripleQuestionMark        => Nil
      case TypedAst.RaiseException(_, _)      => Nil
      // Placeholder pairs and triplets are still walked, so their component expressions contribute
      // names.
      case TypedAst.DummyFailedPairExpr(t1, t2) => n(tc)(t1) ::: n(tc)(t2)
      case TypedAst.DummyFailedTripletExpr(t1, t2, t3) => n(tc)(t1) ::: n(tc)(t2) ::: n(tc)(t3)
      // Any node type not matched above prints its class name and value to standard output, then
      // ??? throws scala.NotImplementedError, which aborts the whole extraction.
      case x =>
        println("Hole in named ref extractor pattern matching")
        println("---------------")
        println(x.getClass.getName)
        println(x)
        println("---------------")
        ???
    }

    // Drops every candidate that the current context's getLocalElement finds, keeping order and
    // duplicates. An expression with no VarRef gives an empty list.
    candidates.filter(c => tc.getLocalElement(c).isEmpty)
  }
}

package luego.runtime.execlogic

import luego.enums.Operators.*
import luego.enums.conversions.*
import luego.runtime.values.{EnumVal, ErrorReadingExpression}
import luego.types.*
import upickle.default.*

import scala.reflect.{ClassTag, classTag}
import scala.util.Try

/**
 * JSON and binary (MessagePack) forms of the runtime expression tree.
 *
 * Each node class has a payload codec derived with macroRW. The node families (Exp, Statement,
 * CaseDo, CaseExp, AConditionalLine) go through one dispatcher that adds the class name under the
 * key "$t" on writing and picks the payload codec by that key on reading: Exp is neither sealed
 * nor in one file, so upickle cannot derive the dispatch itself (the classes of the sealed Statement
 * and CaseDo also get upickle's own "$type" key, which reading ignores). Binary is the same codecs
 * written with upack.
 *
 * Leaves that stand for shared definitions are written by name and looked up on reading, so a
 * tree read back holds the very instances of the data model: defined types by full name,
 * native functions by full name (in the data model, else in the library registry), packages by
 * name. Closure is a value built at run time and is not written.
 */
class IRReadWriteUPickle(val dataModel: DataModel, val runtimePath: os.Path) extends IRReadWrite {

  def toJSON(e: Exp): String = write(e)

  def toBinary(e: Exp): Array[Byte] = writeBinary(e)

  def readExp(jsonStr: String): Either[ErrorReadingExpression, Exp] =
    Try(read[Exp](jsonStr)).toEither.left.map(ErrorReadingExpression(_))

  def readBinaryExp(bin: Array[Byte]): Either[ErrorReadingExpression, Exp] =
    Try(readBinary[Exp](bin)).toEither.left.map(ErrorReadingExpression(_))

  // types ----------------------------------------------------------------------------------------

  private val simpleTypes: Map[String, LGType] =
    (List(AnyType, NothingType, UnitType, BaseObjectType, NumericType) ++ BasicTypeC.allBasicTypes)
      .map(t => t.name -> t).toMap

  private val collectionTypes: Map[String, LGType => CollectionTypeC] =
    Map("Option" -> OptionType.apply, "Some" -> SomeType.apply, "List" -> SeqType.apply,
      "NEList" -> NESeqType.apply, "Set" -> SetType.apply, "NESet" -> NESetType.apply)

  /** Basic types are their name; the others an object whose "t" says the kind. */
  private def typeToJs(t: LGType): ujson.Value = t match {
    case d: DefinedTypeC => ujson.Obj("t" -> "Defined", "n" -> d.name)
    case DictType(k, e) => ujson.Obj("t" -> "Dict", "k" -> typeToJs(k), "e" -> typeToJs(e))
    case c: CollectionTypeC => ujson.Obj("t" -> c.name.takeWhile(_ != '['), "e" -> typeToJs(c.elementType))
    case TupleType(ts) => ujson.Obj("t" -> "Tuple", "ts" -> ts.map(typeToJs))
    case FunctionType(ps, r) => ujson.Obj("t" -> "Function", "ps" -> ps.map(typeToJs), "r" -> typeToJs(r))
    case TypeParam(tag, ub) => ujson.Obj("t" -> "TypeParam", "tag" -> tag, "ub" -> typeToJs(ub))
    case simple => ujson.Str(simple.name)
  }

  private def typeFromJs(v: ujson.Value): LGType = v match {
    case ujson.Str(n) => simpleTypes.getOrElse(n, throw new IllegalArgumentException(s"Unknown type $n"))
    case o => o("t").str match {
      case "Defined" => dataModel.getDefinedTypeByFQN(o("n").str)
        .getOrElse(throw new IllegalArgumentException(s"Unknown type ${o("n").str}"))
      case "Dict" => DictType(typeFromJs(o("k")), typeFromJs(o("e")))
      case "Tuple" => TupleType(o("ts").arr.map(typeFromJs).toList)
      case "Function" => FunctionType(o("ps").arr.map(typeFromJs).toList, typeFromJs(o("r")))
      case "TypeParam" => TypeParam(o("tag").str, typeFromJs(o("ub")))
      case c => collectionTypes(c)(typeFromJs(o("e")))
    }
  }

  private def typeRW[T <: LGType]: ReadWriter[T] =
    readwriter[ujson.Value].bimap[T](typeToJs, v => typeFromJs(v).asInstanceOf[T])

  given ReadWriter[LGType] = typeRW
  given ReadWriter[NumericExt] = typeRW
  given ReadWriter[CollectionTypeC] = typeRW
  given ReadWriter[ObjType] = typeRW
  given ReadWriter[StringEnumType] = typeRW

  // other leaves ---------------------------------------------------------------------------------

  private def byName[T](all: T*): ReadWriter[T] =
    readwriter[String].bimap[T](_.toString, s => all.find(_.toString == s).get)

  given ReadWriter[ArithmOp] = byName(Mul, Div, Rem, Add, Sub)
  given ReadWriter[CompOp] = byName(Lt, LtEq, Gt, GtEq)
  given ReadWriter[CollConversionType] = byName(ConvToList, ConvToSet, ConvToDict)
  given ReadWriter[DictPartType] = byName(DictKeys, DictValues)
  given ReadWriter[EnumVal] = macroRW

  /** A package the data model does not know is rebuilt empty under its name. */
  given ReadWriter[LuegoPackage] = readwriter[String].bimap[LuegoPackage](_.name, n =>
    dataModel.getTypePackage(n).orElse(TypePackageRegistry.registeredPackages.get(n))
      .getOrElse(new LuegoPackage(n, Nil)))

  /** The library packages are looked up in the registry when the data model does not hold them. */
  given ReadWriter[NativeFunctionDef] = readwriter[String].bimap[NativeFunctionDef](_.fullName, fn =>
    dataModel.getFunctionByFQN(fn).orElse {
      val i = fn.lastIndexOf(".")
      TypePackageRegistry.registeredPackages.get(fn.take(i)).flatMap(_.getRegisteredFunction(fn.drop(i + 1)))
    } match {
      case Some(f: NativeFunctionDef) => f
      case _ => throw new IllegalArgumentException(s"Unknown function $fn")
    })

  given ReadWriter[DMAsFunction] = macroRW

  // nodes ----------------------------------------------------------------------------------------

  private case class Node[T](cls: Class[?], rw: ReadWriter[T]) {
    val tag: String = cls.getSimpleName.stripSuffix("$")
  }

  private def node[T: ClassTag](rw: ReadWriter[T]): Node[T] = Node(classTag[T].runtimeClass, rw)

  /**
   * The body of the called decision travels once, in DecisionApp.body; the definition is rebuilt
   * around it on reading. A definition whose body differs also carries its own, as "funBody".
   */
  private val decisionAppRW: ReadWriter[DecisionApp] = readwriter[ujson.Value].bimap[DecisionApp](
    d => {
      val f = d.funDef
      val o = ujson.Obj("pack" -> writeJs(f.pack), "name" -> f.name, "inputParams" -> writeJs(f.inputParams),
        "returnType" -> writeJs(f.returnType), "args" -> writeJs(d.args), "body" -> writeJs(d.body))
      if (!(f.body eq d.body) && f.body != d.body) o("funBody") = writeJs(f.body)
      o
    },
    o => {
      val body = read[Exp](o("body"))
      val funBody = o.obj.get("funBody").fold(body)(read[Exp](_))
      DecisionApp(DecisionAsFunction(read[LuegoPackage](o("pack")), o("name").str,
        read[List[(String, LGType)]](o("inputParams")), read[LGType](o("returnType")), funBody),
        read[List[(String, Exp)]](o("args")), body)
    })

  private lazy val nodes: Seq[Node[?]] = Seq(
    // Exp
    node(macroRW[And]), node(macroRW[ArrBinAr]), node(macroRW[BComp]), node(macroRW[BDLit]),
    node(macroRW[BILit]), node(macroRW[BinAr]), node(macroRW[Block]), node(macroRW[IsA]),
    node(macroRW[AtLeast]), node(macroRW[Not]), node(macroRW[BLit]), node(macroRW[Eq]),
    node(macroRW[CollContains]), node(macroRW[Coalescing]), node(macroRW[Coll]),
    node(macroRW[CollContainsOneOf]), node(macroRW[Concat]), node(macroRW[Conditional]),
    node(macroRW[Convert]), node(macroRW[ConvertColl]), node(macroRW[Count]), node(macroRW[DComp]),
    node(macroRW[DLit]), node(macroRW[DTimeComp]), node(macroRW[DTimeLit]), node(macroRW[DateLit]),
    node(decisionAppRW), node(macroRW[Dict]), node(macroRW[DictContainsK]), node(macroRW[DictLookup]),
    node(macroRW[DictMap]), node(macroRW[DictPart]), node(macroRW[Empty]), node(macroRW[EnumComp]),
    node(macroRW[EnumLit]), node(macroRW[DecisionModelApp]), node(macroRW[LambdaApp]),
    node(macroRW[Lambda]), node(macroRW[RaiseException]), node(macroRW[RangeCons]),
    node(macroRW[ERangeCons]), node(macroRW[OptVal]), node(macroRW[SomeE]),
    node(readwriter[ujson.Value].bimap[NoneE.type](_ => ujson.Obj(), _ => NoneE)), node(macroRW[Ref]),
    node(macroRW[Filter]), node(macroRW[FilterDict]), node(macroRW[Find]), node(macroRW[FlatMap]),
    node(macroRW[Flatten]), node(macroRW[FlattenList]), node(macroRW[FoldFun]), node(macroRW[FoldL]),
    node(macroRW[FoldOptL]), node(macroRW[ForAll]), node(macroRW[FunctorMap]), node(macroRW[GroupBy]),
    node(macroRW[HasVal]), node(macroRW[Head]), node(macroRW[HeadOpt]), node(macroRW[ILit]),
    node(macroRW[Identity]), node(macroRW[IfThenElse]), node(macroRW[LLit]), node(macroRW[Last]),
    node(macroRW[LastOpt]), node(macroRW[Mean]), node(macroRW[MeanOpt]), node(macroRW[NComp]),
    node(macroRW[NativeFunApp]), node(macroRW[Nav]), node(macroRW[NumSat]), node(macroRW[Obj]),
    node(macroRW[Partition]), node(macroRW[PatternMatch]), node(macroRW[Prepend]), node(macroRW[Present]),
    node(macroRW[Prod]), node(macroRW[ReduceFun]), node(macroRW[ReduceL]), node(macroRW[ReduceOptFun]),
    node(macroRW[ReduceOptL]), node(macroRW[Reverse]), node(macroRW[SComp]), node(macroRW[SLen]),
    node(macroRW[SLit]), node(macroRW[ScanL]), node(macroRW[SetCons]), node(macroRW[Size]),
    node(macroRW[SortWith]), node(macroRW[Sum]), node(macroRW[SysVar]), node(macroRW[TakeDropWhile]),
    node(macroRW[ToStr]), node(macroRW[Tup]), node(macroRW[TupProj]), node(macroRW[ZipWithIndex]),
    // CaseExp, AConditionalLine
    node(macroRW[CaseLit]), node(macroRW[CaseOtherwise]), node(macroRW[CaseSome]),
    node(macroRW[CaseSomeOfType]), node(macroRW[CaseType]), node(macroRW[ConditionalLine]),
    node(macroRW[OtherwiseLine]),
    // Statement, CaseDo
    node(macroRW[CaseTypeDo]), node(macroRW[CaseSomeTypeDo]), node(macroRW[LitCaseDo]), node(macroRW[Log]),
    node(macroRW[PatternMatchDo]), node(macroRW[ForStmt]), node(macroRW[DoWhile]), node(macroRW[While]),
    node(macroRW[Assert]), node(macroRW[Assign]), node(macroRW[Var]), node(macroRW[Let]),
    node(macroRW[ParamModifier]), node(macroRW[Need])
  )

  private lazy val byClass: Map[Class[?], Node[?]] = nodes.map(n => n.cls -> n).toMap
  private lazy val byTag: Map[String, Node[?]] = nodes.map(n => n.tag -> n).toMap

  private def nodeRW[T]: ReadWriter[T] = readwriter[ujson.Value].bimap[T](
    x => {
      val n = byClass.getOrElse(x.getClass,
        throw new IllegalArgumentException(s"${x.getClass.getName} cannot be written"))
      ujson.Obj.from(("$t" -> ujson.Str(n.tag)) +: writeJs(x)(using n.rw.asInstanceOf[Writer[T]]).obj.toSeq)
    },
    v => {
      val tag = v("$t").str
      val n = byTag.getOrElse(tag, throw new IllegalArgumentException(s"Unknown node $tag"))
      read[T](v)(using n.rw.asInstanceOf[Reader[T]])
    })

  given ReadWriter[Exp] = nodeRW
  given ReadWriter[Statement] = nodeRW
  given ReadWriter[CaseDo] = nodeRW
  given ReadWriter[CaseExp] = nodeRW
  given ReadWriter[AConditionalLine] = nodeRW
}

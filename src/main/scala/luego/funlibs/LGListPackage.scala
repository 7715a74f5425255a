/*
 * Builds a package named "luego.list" of native functions over lists and arrays, registering each
 * one with a name, a FunctionType signature and a help string. The signatures use SeqType,
 * NESeqType, TupleType, OptionType and TypeParam, so empty or non-empty input is described by the
 * type while the Scala body still handles it at runtime. Most bodies are typed lambdas cast to the
 * untyped LGFunctionDef.FunN shape; tail, zip and zipNEL take Any and match on List or Array
 * themselves.
 */
package luego.funlibs

import luego.types._

object LGListPackage {

  val listPack  = {

    // The package starts empty; each registerFunction call below adds one entry, and the filled
    // package is the block's result.
    val fc = new LuegoPackage("luego.list", Nil)

    // the native functions take untyped arguments, so typed lambdas are cast to the expected function type
    fc.registerFunction(LGFunctionDef2(fc,
      "ArrayFill",
      FunctionType(List(IntType, TypeParam("X", AnyType)), NESeqType(TypeParam("X", AnyType))),
      {
        (size: Int, x: Any) => x match {
          // Cases test the runtime boxed type of x, so the array built is primitive. For example,
          // size 3 with x = 2.5 gives an Array[Double] of three 2.5 values, while a String value
          // reaches the last case and throws.
          case b: Double => Array.fill[Double](size)(b)
          case b: Int => Array.fill[Int](size)(b)
          case b: Long => Array.fill[Long](size)(b)
          case b: Boolean => Array.fill[Boolean](size)(b)
          case b => throw new Exception(s"ArrayFill is only supported for Int, Long, Double and Boolean")
        }
      }.asInstanceOf[LGFunctionDef.Fun2]
    ), "Returns an array of the specified size filled with passed value (Boolean, Int, Long or Double)")

    fc.registerFunction(LGFunctionDef3(fc,
      "ArrayFill2",
      FunctionType(List(IntType, IntType, TypeParam("X", AnyType)), NESeqType(NESeqType(TypeParam("X", AnyType)))),
      {
        (numLines: Int, numCols: Int, x: Any) => x match {
          // Array.fill with two sizes builds numLines rows of numCols cells each. For example, (2,
          // 3, 0) gives two Int rows of three zeros.
          case b: Double => Array.fill[Double](numLines, numCols)(b)
          case b: Int => Array.fill[Int](numLines, numCols)(b)
          case b: Long => Array.fill[Long](numLines, numCols)(b)
          case b: Boolean => Array.fill[Boolean](numLines, numCols)(b)
          case b => throw new Exception(s"ArrayFill2 is only supported for Int, Long, Double and Boolean")
        }
      }.asInstanceOf[LGFunctionDef.Fun3]
    ), "Returns a 2D array of the specified size filled with passed value (Boolean, Int, Long or Double)")

    fc.registerFunction(LGFunctionDef4(fc,
      "ArrayFill3",
      FunctionType(List(IntType, IntType, IntType, TypeParam("X", AnyType)), NESeqType(NESeqType(NESeqType(TypeParam("X", AnyType))))),
      {
        (numLines: Int, numCols: Int, numZ: Int, x: Any) => x match {
          // The three sizes nest as lines, then columns, then depth. For example, (2, 2, 2, true)
          // yields 8 Boolean cells.
          case b: Double => Array.fill[Double](numLines, numCols, numZ)(b)
          case b: Int => Array.fill[Int](numLines, numCols, numZ)(b)
          case b: Long => Array.fill[Long](numLines, numCols, numZ)(b)
          case b: Boolean => Array.fill[Boolean](numLines, numCols, numZ)(b)
          case b => throw new Exception(s"ArrayFill3 is only supported for Int, Long, Double and Boolean")
        }
      }.asInstanceOf[LGFunctionDef.Fun4]
    ), "Returns a 3D array of the specified size filled with passed value (Boolean, Int, Long or Double)")

    // Because of the cast, the argument must really be a List at call time; the Fun1 shape alone
    // does not check this.
    fc.registerFunction(LGFunctionDef1(fc,
      "reverse",
      FunctionType(List(SeqType(TypeParam("X", AnyType))), SeqType(TypeParam("X", AnyType))),
      {
        (li: List[Any]) => li.reverse
      }.asInstanceOf[LGFunctionDef.Fun1]
    ), "Returns a new list with the elements in reversed order.")

    // Keeps the first occurrence of each value in order. For example, List(1, 2, 1, 3) becomes
    // List(1, 2, 3).
    fc.registerFunction(LGFunctionDef1(fc,
      "distinct",
      FunctionType(List(SeqType(TypeParam("X", AnyType))), SeqType(TypeParam("X", AnyType))),
      {
        (li: List[Any]) => li.distinct
      }.asInstanceOf[LGFunctionDef.Fun1]
    ), "Selects all the elements of this list ignoring the duplicates.")

    // The NESeqType signature promises a non-empty list, but an empty list still reaches the Nil
    // case and throws NoSuchElementException.
    fc.registerFunction(LGFunctionDef1(fc,
      "headTail",
      FunctionType(List(NESeqType(TypeParam("X", AnyType))), TupleType(TypeParam("X", AnyType), SeqType(TypeParam("X", AnyType)))),
      {
        (li: List[Any]) =>
          li match {
            case head :: tail ⇒ (head, tail)
            case Nil          ⇒ throw new NoSuchElementException("head of empty list")
          }
      }.asInstanceOf[LGFunctionDef.Fun1]
    ), "Decompose a non empty list into a head and a tail.")

    // This body already takes Any, so it needs no cast. It handles both Lists and Arrays, and any
    // other value fails with a MatchError.
    fc.registerFunction(LGFunctionDef1(fc,
      "tail",
      FunctionType(List(NESeqType(TypeParam("X", AnyType))), SeqType(TypeParam("X", AnyType))),
      {
        (coll: Any) =>
          coll match {
            case li: List[Any] =>
              li match {
                case _ :: tail ⇒ tail
                case Nil       ⇒ throw new NoSuchElementException("tail of empty list")
              }
            case arr: Array[_] => arr.tail
          }

      }
    ), "Returns the tail of the non empty collection.")

    // An empty list gives None instead of throwing. For example, List(1, 2) gives Some((1,
    // List(2))).
    fc.registerFunction(LGFunctionDef1(fc,
      "headTailOption",
      FunctionType(List(SeqType(TypeParam("X", AnyType))), OptionType(TupleType(TypeParam("X", AnyType), SeqType(TypeParam("X", AnyType))))),
      {
        (li: List[Any]) =>
          li match {
            case head :: tail ⇒ Some((head, tail))
            case Nil          ⇒ None
          }
      }.asInstanceOf[LGFunctionDef.Fun1]
    ), "Decompose a list into an head and a tail, wrapped in an option.")

    // The body matches headTail, but the SeqType signature admits empty lists, so an empty list
    // passes type checking and throws here instead.
    fc.registerFunction(LGFunctionDef1(fc,
      "headTailUnsafe",
      FunctionType(List(SeqType(TypeParam("X", AnyType))), TupleType(TypeParam("X", AnyType), SeqType(TypeParam("X", AnyType)))),
      {
        (li: List[Any]) =>
          li match {
            case head :: tail ⇒ (head, tail)
            case Nil          ⇒ throw new NoSuchElementException("head of empty list")
          }
      }.asInstanceOf[LGFunctionDef.Fun1]
    ), "Decompose a list into an head and a tail. It will fail and raise an exception if the list is empty.")

    // The result is as long as the shorter input, and its collection kind follows the first
    // argument. For example, List(1, 2, 3) zipped with Array("a", "b") gives List((1, "a"), (2,
    // "b")).
    fc.registerFunction(LGFunctionDef2(fc,
      "zip",
      FunctionType(List(SeqType(TypeParam("A")), SeqType(TypeParam("B"))), SeqType(TupleType(TypeParam("A"), TypeParam("B")))),
      {
        (coll1: Any, coll2: Any) =>
          (coll1, coll2) match {
            case (li1: List[Any], li2: List[Any]) => li1.zip(li2)
            case (li1: List[Any], ar2: Array[_])  => li1.zip(ar2)
            case (ar1: Array[_], li2: List[Any])  => ar1.zip(li2)
            case (ar1: Array[_], ar2: Array[_])   => ar1.zip(ar2)
          }
      }
    ), "Returns a list formed from two lists by combining corresponding elements in pairs.")

    // The body is the same as zip; only the NESeqType signature states that both inputs and the
    // result are non-empty.
    fc.registerFunction(LGFunctionDef2(fc,
      "zipNEL",
      FunctionType(List(NESeqType(TypeParam("A")), NESeqType(TypeParam("B"))), NESeqType(TupleType(TypeParam("A"), TypeParam("B")))),
      {
        (coll1: Any, coll2: Any) =>
          (coll1, coll2) match {
            case (li1: List[Any], li2: List[Any]) => li1.zip(li2)
            case (li1: List[Any], ar2: Array[_])  => li1.zip(ar2)
            case (ar1: Array[_], li2: List[Any])  => ar1.zip(li2)
            case (ar1: Array[_], ar2: Array[_])   => ar1.zip(ar2)
          }
      }
    ), "Returns a non empty list formed from two non empty lists by combining corresponding elements in pairs.")

    // The elements of li1 come first, followed by those of li2, each in their original order.
    fc.registerFunction(LGFunctionDef2(fc,
      "concatList",
      FunctionType(List(SeqType(TypeParam("A")), SeqType(TypeParam("A"))), SeqType(TypeParam("A"))),
      {
        (li1: List[Any], li2: List[Any]) => li1 ++ li2
      }.asInstanceOf[LGFunctionDef.Fun2]
    ), "Concatenate two lists")

    // Cons onto the front, so the result is never empty, which matches the NESeqType result.
    fc.registerFunction(LGFunctionDef2(fc,
      "prepend",
      FunctionType(List(TypeParam("A"), SeqType(TypeParam("A"))), NESeqType(TypeParam("A"))),
      {
        (elt: Any, li: List[Any]) => elt :: li
      }.asInstanceOf[LGFunctionDef.Fun2]
    ), "Return a new list with an element prepended, i.e. added at the beginning")

    // Appending with :+ builds a new list, so the cost grows with the length of li.
    fc.registerFunction(LGFunctionDef2(fc,
      "append",
      FunctionType(List(SeqType(TypeParam("A")), TypeParam("A")), NESeqType(TypeParam("A"))),
      {
        (li: List[Any], elt: Any) => li :+ elt
      }.asInstanceOf[LGFunctionDef.Fun2]
    ), "Return a new list with an element appended, i.e. added at the end")

    fc

  }

}

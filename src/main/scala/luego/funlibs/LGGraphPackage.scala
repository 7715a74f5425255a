/*
 * Builds the "luego.graph" package and registers one function, "dijkstra", whose declared type
 * takes a non-empty sequence of (X, Int, Int) triples and returns a pair of a sequence of X and an
 * Int; the Int-keyed variant stays unregistered.
 */
package luego.funlibs

import luego.types.{LuegoPackage, LGFunctionDef, LGFunctionDef1, FunctionType, NESeqType, SeqType, TupleType, TypeParam, AnyType, IntType}

object LGGraphPackage{
  def dijkstraInt(adjMatrix:Map[Int, List[(Int, Double)]], source:Int, target:Int):List[(Int, Int)] = ???
  def dijkstra[T](adjMatrix:Map[T, List[(T, Double)]], source:T, target:T):List[(T, T)] = ???
  
  /**
   * Built once, when the object is first initialised; the same package instance is returned after
   * its function is registered.
   */
  val graphPack = {
    val gp= LuegoPackage("luego.graph", List())
    gp.registerFunction(
      LGFunctionDef1(
        gp,
        "dijkstra",
        FunctionType(List(NESeqType(TupleType(TypeParam("X", AnyType), IntType, IntType))), TupleType(SeqType(TypeParam("X", AnyType)), IntType)),
        ((sequenceOfTriplets: Seq[Any]) => ???).asInstanceOf[LGFunctionDef.Fun1]
      ),
      "Looks for a shortest path using Dijkstra's algorithm"
    )
    //TODO: register dijkstraInt
    gp
  }
}

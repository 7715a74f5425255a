package luego.graph.algo

import luego.graph.model.Graph
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class TopologicalSortTest {

  private def graph(es: (Int, Int)*): Graph[Int] = new Graph[Int] {
    def vertices: List[Int] = es.flatMap((a, b) => List(a, b)).distinct.toList
    def edges: List[(Int, Int)] = es.toList
  }

  /** A cycle in a component of its own has no vertex without an incoming edge to start from. */
  @Test def cycleBesideAnAcyclicComponent(): Unit = {
    assertTrue(TopologicalSort.containsCycleDfs(graph(1 -> 2, 3 -> 4, 4 -> 3)))
    assertFalse(TopologicalSort.containsCycleDfs(graph(1 -> 2, 3 -> 4)))
  }
}

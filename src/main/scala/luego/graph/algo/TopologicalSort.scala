package luego.graph.algo

import luego.graph.model.Graph

import scala.collection.mutable

object TopologicalSort {

  /**
    * Topological sort based on depth first search.
    *
    * Complexity: O(V + E)
    *
    * @param g Graph
    * @tparam V type for vertices in the graph
    * @return topological sort
    */
  def topoDfsSort[V](g: Graph[V]): List[V] = {

    def topoDfsSortLoop(node: V, dfsStep: DfsStep[V]): DfsStep[V] = {
      if (dfsStep.visited.contains(node)) dfsStep
      else {
        // The vertex is marked visited before its neighbours are explored, so a path leading back
        // to it stops instead of recursing forever.
        val inter = dfsStep.copy(dfsStep.visited + node)
        val t = g.neighbours(node).foldLeft(inter)((step, n) => topoDfsSortLoop(n, step))
        // Prepending only after all neighbours are done yields reverse postorder, so every vertex
        // precedes the vertices it points to.
        t.copy(sort = node +: t.sort)
      }
    }

    g.vertices.foldLeft(DfsStep[V](Set(), Nil))((step, n) => topoDfsSortLoop(n, step)).sort
  }

  //Topological sort utility functions - depth first
  final case class DfsStep[V](visited: Set[V] = Set(), sort: List[V] = Nil)

  //Contains cycle utility functions - depth first
  final case class DfsCycleResult[V](visited: Set[V], isCyclic: Boolean = false)

  private def containsCycleDfsLoop[V](vertex: V,
                                      graph: Graph[V],
                                      visited: Set[V] = Set[V](),
                                      ancestors: Set[V] = Set[V]()): DfsCycleResult[V] =
    // Ancestors are checked before visited because every vertex on the current path is also in
    // visited.
    if (ancestors.contains(vertex)) DfsCycleResult(visited, isCyclic = true)
    else if (visited.contains(vertex)) DfsCycleResult(visited)
    else {
      val newAncestors = ancestors + vertex
      val newVisited = visited + vertex
      graph.neighbours(vertex).foldLeft(DfsCycleResult(newVisited)) {
        (r, n) => {
          // Once a cycle is found, the remaining neighbours are skipped and the flag is carried
          // through the fold.
          if (r.isCyclic) DfsCycleResult(r.visited, isCyclic = true)
          else containsCycleDfsLoop(n, graph, r.visited, newAncestors)
        }
      }
    }

  /**
    * Tells if g contains a cycle using a depth first approach.
    *
    * @param graph Graph
    * @tparam V type for vertices in the graph
    * @return boolean
    */
  def containsCycleDfs[V](graph: Graph[V]): Boolean = {
    // Every vertex is a start node: a component that is a pure cycle has no vertex without an
    // incoming edge. Vertices already visited from an earlier start are not explored again.
    graph.vertices.foldLeft(DfsCycleResult[V](Set())) { (r, v) =>
      if (r.isCyclic) r else containsCycleDfsLoop(v, graph, r.visited)
    }.isCyclic
  }

  /**
    * Compute topological sort, if possible, of a directed acyclic graph
    *
    * Complexity (n is number of nodes and e is number of edges): O(n + e)
    *
    * @param graphNodes    a list of the nodes in the graph
    * @param adjacencyList a function giving the neighbours of a node
    * @tparam T the type of the node in the graph
    * @return the topological sort of the graph, or None if the graph contains a cycle.
    */
  def topoSort[T](graphNodes: List[T], adjacencyList: T => List[T]): Option[List[T]] = {

    def topoSortUtil(node: T, visited: mutable.Map[T, Boolean], stk: mutable.Stack[T]): Unit = {
      visited.put(node, true)
      for (adj <- adjacencyList(node)) {
        // Every neighbour must appear in graphNodes, otherwise this lookup throws.
        if (!visited.get(adj).get) topoSortUtil(adj, visited, stk)
      }
      stk.push(node)
    }

    // Without this check, the DFS below would still return an order for a cyclic graph.
    if (isCyclic(graphNodes, adjacencyList)) {
      None
    } else {
      val stack = mutable.Stack[T]()
      val visited = mutable.Map[T, Boolean]()
      graphNodes.foreach(n => visited.put(n, false))
      graphNodes.foreach(n => if (!visited.get(n).get) topoSortUtil(n, visited, stack))
      // The last vertex pushed, which finished last, comes first in the list.
      Some(stack.toList)
    }
  }

  /**
    * Tells if a graph contains a cycle.
    *
    * Complexity: O(n + e)
    *
    * @param graphNodes    the list of nodes in a graph
    * @param adjacencyList a function giving the neighbours of a node
    * @tparam T the type of the node in the graph
    * @return true if the graph contains a cycle, false otherwise
    */
  def isCyclic[T](graphNodes: List[T], adjacencyList: T => List[T]): Boolean = {

    def isCyclicUtil(node: T, visited: mutable.Map[T, Boolean], recStack: mutable.Map[T, Boolean]): Boolean = {
      if (recStack.get(node).get) return true
      if (visited.get(node).get) return false

      visited.put(node, true)
      recStack.put(node, true)
      val adjacentNodes = adjacencyList(node)
      for (adjNode <- adjacentNodes) {
        if (isCyclicUtil(adjNode, visited, recStack)) return true
      }
      // Clearing the flag on exit means a vertex reached again along a different branch is not
      // taken as a cycle.
      recStack.put(node, false)
      false
    }

    val visited = mutable.Map[T, Boolean]()
    val recStack = mutable.Map[T, Boolean]()

    graphNodes.foreach { n => {
      visited.put(n, false)
      recStack.put(n, false)
    }
    }

    for (node <- graphNodes) {
      if (isCyclicUtil(node, visited, recStack)) return true
    }
    false
  }

}

package luego.graph.model

/** A directed graph: its vertices, its edges (from, to) and the vertices each one points to. */
trait Graph[V] {
  def vertices: List[V]
  def edges: List[(V, V)]
  def neighbours(v: V): List[V] = edges.collect { case (`v`, to) => to }
}

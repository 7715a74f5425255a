package luego.build

import luego.build.parsing.{LuegoAst, Position}

/**
 * Base of every error found while building an application.
 * Most errors carry no position; the ones attached to source text override positionOpt.
 */
abstract class BuildError {
  def positionOpt: Option[Position] = None

  /** " at line:column" for a chunk that has a position, empty otherwise. */
  def positionSuffix(chunk: LuegoAst.Chunk): String =
    chunk.position.fold("")(p => s" at ${p.line}:${p.column}")
}

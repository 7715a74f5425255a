/*
 * Describes an executable artefact's named, typed inputs, its output type and its imports.
 */
package luego.runtime.application

import luego.types.LGType

trait RTExecArtefactInfo {
  def inputs:  Seq[(String, LGType)]
  def output:  LGType
  def imports: Seq[String]
}

/*
 * Bundles a data model with working artefacts and failing model names, answering name lookups.
 */
package luego.runtime.application

import luego.types.DataModel

case class RTDecisionService(
    dataModel:     DataModel
  , workingModels: List[RuntimeArtefact]
  , failingModels: List[String]
) {
  def canRun(modelName: String) =
    workingModels.exists(_.name == modelName)

  /**
   * Returns the first artefact with that name, else None.
   */
  def getWorkingModel(modelName: String) =
    workingModels.find(_.name == modelName)
}

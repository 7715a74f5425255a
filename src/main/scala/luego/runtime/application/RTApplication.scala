/*
 * Bundles an application's name, data model, languages, working runtime artefacts and failing
 * model names; the companion's apply builds it without new.
 */
package luego.runtime.application

import luego.types.DataModel

class RTApplication(
                     val name: String,
                     val dataModel: DataModel,
                     val languages: Seq[String],
                     val workingModels: List[RuntimeArtefact],
                     val failingModels: List[String]
                   ) {
    /**
     * Takes the first entry, so languages must be non-empty or head throws.
     */
    def defaultLanguage = languages.head
}

object RTApplication{
  val appFormatVersion = "0.4.0"
  def apply(
             name: String,
             dataModel: DataModel,
             languages: Seq[String],
             workingModels: List[RuntimeArtefact],
             failingModels: List[String]
           ): RTApplication = {
    new RTApplication(name, dataModel, languages, workingModels, failingModels)
  }
}

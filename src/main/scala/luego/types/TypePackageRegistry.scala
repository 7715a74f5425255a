/*
 * Keeps a mutable, name-keyed registry of Luego packages, seeded with ten built-in packages, and
 * renders any package as a standalone HTML page. register adds to or replaces entries in that one
 * shared map, and sortedPackages reads it back ordered by name. htmlDocumentation builds one
 * section per kind of content (entities, structs, enumerated types, wrapped types, functions). It
 * then drops them into a fixed page template.
 */
package luego.types

object TypePackageRegistry {
  import scala.collection.mutable.{Map => MMap, HashMap}
  import luego.funlibs._

  /**
   * Each entry is keyed by the package's own name; a later put under an equal name overwrites the
   * earlier one.
   */
  val registeredPackages: MMap[String, LuegoPackage] = {
    val registry = HashMap[String, LuegoPackage]()
    registry.put(LGMathPackage.mathPack.name, LGMathPackage.mathPack)
    registry.put(LGTextPackage.textPack.name, LGTextPackage.textPack)
    registry.put(LGDatePackage.datePack.name, LGDatePackage.datePack)
    registry.put(LGListPackage.listPack.name, LGListPackage.listPack)
    registry.put(LGFinancePackage.finPack.name, LGFinancePackage.finPack)
    registry.put(LGChartPackage.pack.name, LGChartPackage.pack)
    registry.put(LGGraphPackage.graphPack.name, LGGraphPackage.graphPack)
    registry.put(LGGrammarPackage.grammarPack.name, LGGrammarPackage.grammarPack)
    registry.put(LGStatsPackage.statPack.name, LGStatsPackage.statPack)
    registry.put(LGLinearAlgebraPackage.linearAlgPack.name, LGLinearAlgebraPackage.linearAlgPack)
    registry
  }

  /**
   * Returns the package previously stored under that name, or None, after replacing it with tp.
   */
  def register(tp: LuegoPackage): Option[LuegoPackage] =
    registeredPackages.put(tp.name, tp)

  /**
   * A fresh list each call, ordered by name, e.g. packages named "text" and "math" come back as
   * math, text.
   */
  def sortedPackages(): List[LuegoPackage] = 
    registeredPackages.values.toList.sortBy(
      _.name
    )

  def htmlDocumentation(pack: LuegoPackage): String = {
    val htmlForEntities: String = 
      // An empty kind yields "", so no heading is printed, though the template still emits an
      // empty div for it.
      if(pack.getEntityTypes.isEmpty) ""
      else s"<h3>Entities</h3>${
        pack.
          getEntityTypes.
          map(b => s"<p>${TypesHtml.toHTML(b)}</p>").
          mkString
      }"
    val htmlForStructs: String = 
      if(pack.getStructTypes.isEmpty) ""
      else s"<h3>Structs</h3>${
        pack.
          getStructTypes.
          map(b => s"<p>${TypesHtml.toHTML(b)}</p>").
          mkString
      }"
    val htmlForEnums: String = 
      if(pack.getEnumeratedTypes.isEmpty) ""
      else s"<h3>Enumerated types</h3>${
        pack.
          getEnumeratedTypes.
          map(b => s"<p>${TypesHtml.toHTML(b)}</p>").
          mkString
      }"
    val htmlForWrappedTypes: String = 
      if(pack.getWrapperTypes.isEmpty) ""
      else s"<h3>Wrapped types</h3>${
        pack.
          getWrapperTypes.
          map(b => s"<p>${TypesHtml.toHTML(b)}</p>").
          mkString
      }"

    val htmlForFunctions: String =
      if(pack.registeredFunctions.isEmpty) ""
      else {
        // Functions are ordered by their registry key, while the doc lookup uses the function's
        // own name; a missing doc leaves the olive italic text empty.
        s"<h3>Functions</h3>${pack.
          registeredFunctions.
          toList.
          sortBy(pair => pair._1).
          map{
            fun => {
              val doc = pack.getFunctionDoc(fun._2.name)
              s"<p>${LGFunctionDef.htmlTypeString(fun._2)}<br><i><font color=\"olive\">${doc.getOrElse("")}</font></i></p>"
            }
          }.
          mkString("\n")
      }"
    }

    // stripMargin strips each line's leading whitespace up to and including the "|" delimiter.
    s"""|<!DOCTYPE html>
        |<html lang="en">
        |<head>
        |  <meta charset="utf-8">
        |  <title>Luego Functions defined in package ${pack.name}</title>
        |</head>
        |<body>
        |  <div>
        |     <h2>Package ${pack.name}</h2>
        |     <div>$htmlForEntities</div>
        |     <div>$htmlForStructs</div>
        |     <div>$htmlForEnums</div>
        |     <div>$htmlForWrappedTypes</div>
        |     <div>$htmlForFunctions </div>
        |  </div>
        |</body>
        |</html>
        |""".stripMargin
  }
}

/*
 * Builds the Luego chart type system as a single package, "luego.charts", which declares no
 * dependencies. The object's initializer registers entity, struct and enum types on it and
 * attaches attributes and relationships. This runs top to bottom, so each type must exist before a
 * later line refers to it: COLOR comes before Chart's backgroundColor, and CHART before the chart
 * types created with Some(CHART). Every chart kind gets its own series shape, built from typed
 * point pairs, named values or named lists of doubles.
 */
package luego.funlibs

import luego.types.DoubleType
import luego.types.EntityType
import luego.types.IntType
import luego.types.LocalDateTimeType
import luego.types.LocalDateType
import luego.types.LuegoPackage
import luego.types.Members
import luego.types.StringEnumType
import luego.types.StructType
import luego.types.TextType
import luego.types.Members._

/**
  * Type system of Luego charts.
  */
object LGChartPackage {
  /**
    * Chart package. Depends on no other packages.
    */
  val pack: LuegoPackage = new LuegoPackage("luego.charts", List())

  /**
   * Color has three required integer channels, while alphaOpt has ZeroOrOne multiplicity and may
   * be absent.
   */
  val COLOR: EntityType = pack.newEntityType("Color")
  COLOR.addAttribute("r", IntType, required = true)
  COLOR.addAttribute("g", IntType, required = true)
  COLOR.addAttribute("b", IntType, required = true)
  COLOR.addAttribute("alphaOpt", IntType, multiplicity = ZeroOrOne)

  // Abstract chart

  val LEGEND_POSITION_ENUM: StringEnumType =
    // Although this enum is registered as "XYLegendPosition", it is attached to the base Chart
    // through legendPosition, so every chart kind below uses it, not only the XY ones.
    pack.newEnumType("XYLegendPosition",
      "InsideN",
      "InsideNE",
      "InsideNW",
      "InsideS",
      "InsideSE",
      "InsideSW",
      "OutsideE",
      "OutsideS"
    )

  val CHART: EntityType = pack.newEntityType("Chart")
  // width, height and legendPosition pass neither required nor multiplicity, so they take
  // addAttribute's defaults, unlike titleOpt, which is explicitly ZeroOrOne.
  CHART.addAttribute("width", IntType)
  CHART.addAttribute("height", IntType)
  CHART.addAttribute("titleOpt", TextType, multiplicity = ZeroOrOne)
  CHART.addAttribute("legendPosition", LEGEND_POSITION_ENUM)

  // Each chart has exactly One background color, referring to the COLOR type registered above.
  CHART.addRelationship("backgroundColor", Members.Has, One, COLOR)

  // XY Charts

  val XY_CHART_RENDER_ENUM: StringEnumType =
    pack.newEnumType("XYChartRenderStyle",
      "Area", "Line", "PolygonArea", "Scatter", "Step", "StepArea"
    )

  /**
   * AXYChart is created with Some(CHART) and adds the axis titles and render style. The three XY
   * charts below are created with Some(ABSTRACT_XY_CHART) and differ only in the type of their
   * series.
   */
  val ABSTRACT_XY_CHART: EntityType = pack.newEntityType("AXYChart", Some(CHART))

  ABSTRACT_XY_CHART.addAttribute("xAxisTitle", TextType)
  ABSTRACT_XY_CHART.addAttribute("yAxisTitle", TextType)
  ABSTRACT_XY_CHART.addAttribute("renderStyle", XY_CHART_RENDER_ENUM)

  /**
   * The three point structs share one shape with both coordinates required: only x changes, from
   * DoubleType here to LocalDateType and then LocalDateTimeType.
   */
  val XY_PAIR = pack.newStructType("XYPair")
  XY_PAIR.addAttribute("x", DoubleType, required = true)
  XY_PAIR.addAttribute("y", DoubleType, required = true)

  val XY_SERIE: EntityType = pack.newEntityType("XYSerie")
  XY_SERIE.addAttribute("name", TextType)
  // Throughout this object, the string given to Many or OneOrMore is the singular of the member
  // name, for example "values" with "value" and "series" with "serie".
  XY_SERIE.addRelationship("values", Members.Has, Many("value"), XY_PAIR)

  val DATEY_PAIR = pack.newStructType("DateYPair")
  DATEY_PAIR.addAttribute("x", LocalDateType, required = true)
  DATEY_PAIR.addAttribute("y", DoubleType, required = true)

  val DATEY_SERIE: EntityType = pack.newEntityType("DateYSerie")
  DATEY_SERIE.addAttribute("name", TextType)
  DATEY_SERIE.addRelationship("values", Members.Has, Many("value"), DATEY_PAIR)

  val DATETIMEY_PAIR = pack.newStructType("DateTimeYPair")
  DATETIMEY_PAIR.addAttribute("x", LocalDateTimeType, required = true)
  DATETIMEY_PAIR.addAttribute("y", DoubleType, required = true)

  val DATETIMEY_SERIE: EntityType = pack.newEntityType("DateTimeYSerie")
  DATETIMEY_SERIE.addAttribute("name", TextType)
  DATETIMEY_SERIE.addRelationship("values", Members.Has, Many("value"), DATETIMEY_PAIR)

  val XY_DATECHART: EntityType = pack.newEntityType("XYDateChart", Some(ABSTRACT_XY_CHART))
  XY_DATECHART.addRelationship("series", Members.Has, Many("serie"), DATEY_SERIE)

  val XY_DATETIMECHART: EntityType = pack.newEntityType("XYDateTimeChart", Some(ABSTRACT_XY_CHART))
  XY_DATETIMECHART.addRelationship("series", Members.Has, Many("serie"), DATETIMEY_SERIE)

  val XY_CHART: EntityType = pack.newEntityType("XYChart", Some(ABSTRACT_XY_CHART))
  XY_CHART.addRelationship("series", Members.Has, Many("serie"), XY_SERIE)

  // One-dimension charts

  val NAMED_VALUE: StructType = pack.newStructType("NamedValue")
  NAMED_VALUE.addAttribute("name", TextType, required = true)
  NAMED_VALUE.addAttribute("value", DoubleType, required = true)

  val NAMED_SERIE: StructType = pack.newStructType("NamedSerie")
  NAMED_SERIE.addAttribute("name", TextType, required = true)
  // Unlike the XY series, this holds its numbers as a multi-valued DoubleType attribute rather
  // than a relationship to a point struct.
  NAMED_SERIE.addAttribute("values", DoubleType, multiplicity = Many("value"), required = true)

  // Two-dimensions charts
  val NAMED_SERIE2: StructType = pack.newStructType("NamedSerie2")
  NAMED_SERIE2.addAttribute("name", TextType, required = true)
  NAMED_SERIE2.addAttribute("values1", DoubleType, multiplicity = Many("value1"), required = true)
  NAMED_SERIE2.addAttribute("values2", DoubleType, multiplicity = Many("value2"), required = true)

  val NAMED_SERIE3: StructType = pack.newStructType("NamedSerie3")
  NAMED_SERIE3.addAttribute("name", TextType, required = true)
  NAMED_SERIE3.addAttribute("values1", DoubleType, multiplicity = Many("value1"), required = true)
  NAMED_SERIE3.addAttribute("values2", DoubleType, multiplicity = Many("value2"), required = true)
  NAMED_SERIE3.addAttribute("values3", DoubleType, multiplicity = Many("value3"), required = true)

  // Pie chart

  val PIE_CHART_RENDER_ENUM: StringEnumType =
    // The enum names are registered as given, so "Pie" and "Donut" are the only valid pie render
    // styles.
    pack.newEnumType("PieChartRenderStyle", "Pie", "Donut")

  val PIE_CHART: EntityType = pack.newEntityType("PieChart", Some(CHART))
  PIE_CHART.addAttribute("renderStyle", PIE_CHART_RENDER_ENUM)
  // Pie series are NamedValue structs directly, one number per name, whereas bar series below each
  // hold a list of NamedValue.
  PIE_CHART.addRelationship("series", Members.Has, Many("serie"), NAMED_VALUE)

  // Bar chart
  val CAT_SERIE: EntityType = pack.newEntityType("BarSerie")
  CAT_SERIE.addAttribute("name", TextType, required = true)
  CAT_SERIE.addRelationship("values", Members.Has, Many("value"), NAMED_VALUE)

  val CATEGORY_CHART_ENUM: StringEnumType =
    pack.newEnumType("CategoryChartRenderStyle",
      "Bar", "Stick", "Line", "Area", "Scatter", "SteppedBar")

  val CATEGORY_CHART: EntityType = pack.newEntityType("CategoryChart", Some(CHART))
  CATEGORY_CHART.addAttribute("renderStyle", CATEGORY_CHART_ENUM)
  CATEGORY_CHART.addAttribute("xAxisLabelRotation", IntType)

  // Category and box charts require OneOrMore series, whereas the XY and pie charts declare theirs
  // with Many.
  CATEGORY_CHART.addRelationship("series", Members.Has, OneOrMore("serie"), CAT_SERIE)

  // Box charts
  val BOX_CHART: EntityType = pack.newEntityType("BoxChart", Some(CHART))
  BOX_CHART.addRelationship("series", Members.Has, OneOrMore("serie"), NAMED_SERIE)

  // Bubble charts
  val BUBBLE_CHART: EntityType = pack.newEntityType("BubbleChart", Some(CHART))
  // Requires series of 3 values
  BUBBLE_CHART.addRelationship("series", Members.Has, OneOrMore("serie"), NAMED_SERIE3)

  // Heat Map
  val HEATMAP_CHART: EntityType = pack.newEntityType("HeatMapChart", Some(CHART))

  // Radar
  val RADAR_CHART: EntityType = pack.newEntityType("RadarChart", Some(CHART))
}

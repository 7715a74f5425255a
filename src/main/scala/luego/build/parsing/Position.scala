package luego.build.parsing

/**
  * Define the position of a source object.
  */
final case class Position(line: Int, column: Int, fileLocation: Option[String])

package luego.runtime.execlogic

// overlaps
case class CollContainsOneOf(coll: Exp, values: Exp) extends BoolExp

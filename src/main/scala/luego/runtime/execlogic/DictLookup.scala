package luego.runtime.execlogic

// value stored under key k in coll
case class DictLookup(coll: Exp, k: Exp) extends Exp

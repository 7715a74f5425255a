package luego.runtime.execlogic

/**
 * The flag is part of the node, so two nodes that differ only in flag are unequal.
 */
case class Present(nav: Exp, flag: Boolean) extends BoolExp // is something present?

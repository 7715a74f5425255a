package luego.runtime.execlogic

/** Represents an expression that constructs a sequence. */
abstract class SeqCons extends Exp

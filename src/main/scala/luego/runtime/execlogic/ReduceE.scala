/*
 * Abstract Exp subtype with no members; ReduceFun, ReduceL, ReduceOptL and SortWith extend it.
 */
package luego
package runtime
package execlogic

abstract class ReduceE extends Exp

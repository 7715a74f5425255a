/*
 * FoldE is an abstract expression subtype that FoldL extends to share a common parent.
 */
package luego.runtime.execlogic

abstract class FoldE extends Exp

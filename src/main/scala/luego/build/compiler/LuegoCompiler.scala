/*
 * Declares an empty compiler object that has no members or behavior.
 */
package luego.build.compiler

object LuegoCompiler {

}

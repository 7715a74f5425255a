/*
 * Abstract parent grouping semantic build errors apart from the syntactic ones, which extend
 * BuildError directly.
 */
package luego.build

abstract class SemanticError extends BuildError

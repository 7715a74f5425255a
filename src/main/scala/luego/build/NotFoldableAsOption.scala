/*
 * Declares one stateless LeftSideErrorType singleton, matched by name and printing
 * "NotFoldableAsOption".
 */
package luego
package build

case object NotFoldableAsOption extends LeftSideErrorType

/*
 * Declares one stateless LeftSideErrorType singleton, matched by name and printing "NotFoldable".
 */
package luego
package build

case object NotFoldable extends LeftSideErrorType

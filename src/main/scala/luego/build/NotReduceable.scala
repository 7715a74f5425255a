/*
 * Declares one stateless LeftSideErrorType singleton, matched by name and printing
 * "NotReduceable".
 */
package luego
package build

case object NotReduceable extends LeftSideErrorType

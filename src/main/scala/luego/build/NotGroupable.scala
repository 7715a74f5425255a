/*
 * Declares one stateless LeftSideErrorType singleton, matched by name and printing "NotGroupable".
 */
package luego
package build

case object NotGroupable extends LeftSideErrorType

/*
 * Declares one stateless LeftSideErrorType singleton, matched by name and printing "NotMappable".
 */
package luego
package build

case object NotMappable extends LeftSideErrorType

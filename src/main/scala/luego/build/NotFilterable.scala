/*
 * Declares one stateless LeftSideErrorType singleton, matched by name and printing
 * "NotFilterable".
 */
package luego
package build

case object NotFilterable extends LeftSideErrorType

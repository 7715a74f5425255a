/*
 * Declares one stateless LeftSideErrorType singleton, matched by name and printing
 * "NotReduceableOptionally".
 */
package luego
package build

case object NotReduceableOptionally extends LeftSideErrorType

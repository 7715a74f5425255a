/*
 * Declares one stateless LeftSideErrorType singleton, matched by name and printing
 * "NotFlatMappable".
 */
package luego
package build

case object NotFlatMappable extends LeftSideErrorType

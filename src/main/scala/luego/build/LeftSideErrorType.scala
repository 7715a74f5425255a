/*
 * Declares an empty marker trait with no members for classifying errors.
 */
package luego.build

trait LeftSideErrorType

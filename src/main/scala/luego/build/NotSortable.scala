/*
 * LeftSideErrorType case for sorting, whose name fills LeftSideRequirementError's message.
 */
package luego.build

case object NotSortable extends LeftSideErrorType

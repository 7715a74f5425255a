/*
 * LeftSideErrorType case for partitioning, whose name fills LeftSideRequirementError's message.
 */
package luego.build

case object NotPartitionable extends LeftSideErrorType

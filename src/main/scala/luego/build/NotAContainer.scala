/*
 * Fieldless LeftSideErrorType singleton; pattern matches compare against its one shared instance.
 */
package luego.build

case object NotAContainer extends LeftSideErrorType

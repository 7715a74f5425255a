/*
 * Declares CaseExp, an empty trait with no members that other code can mix in as a marker type.
 */
package luego.runtime.execlogic

trait CaseExp

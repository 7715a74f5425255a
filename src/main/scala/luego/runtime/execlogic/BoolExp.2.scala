package luego
package runtime
package execlogic

/**
 * Common base of boolean expressions; it is abstract, so only subclasses such as And are built.
 */
abstract class BoolExp extends Exp

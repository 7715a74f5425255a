package luego
package build
package transform

import luego.enums.Operators.*
import runtime.NumericOperations.*
import runtime.execlogic.*

/**
 * The purpose of this Optimizer is to transform expressions such as Exp.BinAr(ILit(10),
 * Operators.Mul, ILit(100)) to reduce them to at ILit(1000) literal.
 *
 * It will also optimize the Not and And expressions.
 */
object LuegoOptimizer  {

  def optimize(inputExpressions: Map[String, Exp]): Map[String, Exp] = 
    inputExpressions.map { case (key, value) => (key, optimize(value)) }

  def optimize(expr: Exp): Exp = 
    // Do we need several passes?
    // More passes we make, more optimized will be the expression
    val pass1IR = optimizePass1Rec(expr)
    optimizePass2Rec(pass1IR)

  /**
    * First optimization pass
    */
  private def optimizePass1Rec(exp: Exp): Exp = exp match 
    // Folds only when both operands are already literals. The literal kind follows the runtime
    // type that plus returns.
    case BinAr(a: NumericLit, Add, b: NumericLit) =>
      plus(a.numValue, b.numValue) match
        case i: Int    => ILit(i)
        case l: Long   => LLit(l)
        case d: Double => DLit(d)

    case BinAr(a: NumericLit, Sub, b: NumericLit) =>
      minus(a.numValue, b.numValue) match
        case i: Int    => ILit(i)
        case l: Long   => LLit(l)
        case d: Double => DLit(d)

    case BinAr(a: NumericLit, Mul, b: NumericLit) =>
      mult(a.numValue, b.numValue) match
        case i: Int    => ILit(i)
        case l: Long   => LLit(l)
        case d: Double => DLit(d)

    // The node is rebuilt but not folded again. So (1+2)*3 becomes BinAr(ILit(3), Mul, ILit(3))
    // after one pass, not ILit(9).
    case BinAr(left, op, right) =>
      BinAr(optimizePass1Rec(left), op, optimizePass1Rec(right))

    case Not(BLit(b)) => BLit(!b)

    // Drops only a leading true and leaves the rest of the list as it is. And(List(true)) becomes
    // And(Nil).
    case And(BLit(true) :: tail) => And(tail);

    // TODO Optimize that case
    case ForAll(exp1, param, tpe, exp2) =>
      // Only the body is optimized here; exp1 is kept as it is.
      ForAll(exp1, param, tpe, optimizePass1Rec(exp2))

    // TODO Optimize that case
    case Count(exp1, param, tpe, exp2) =>
      Count(exp1, param, tpe, optimizePass1Rec(exp2))

    case _ => exp

  /**
    * Second optimization pass
    */
  private def optimizePass2Rec(expr: Exp): Exp = expr match
    // This pass returns its input unchanged.
    case _ => expr

}

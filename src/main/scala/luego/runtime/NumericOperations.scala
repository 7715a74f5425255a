/*
 * Performs the interpreter's arithmetic on values typed as Any, dispatching on runtime class over
 * Int, Long, Double, BigInt and BigDecimal. The scalar operations plus, minus, mult, div and
 * remainder promote a mixed pair to a common type. Int with Long gives Long, and either with
 * Double gives Double. Double with BigInt gives BigDecimal, BigInt absorbs Int and Long, and
 * BigDecimal absorbs everything. The four comparisons call minus and read the sign of the
 * difference, so they share its promotion and its exceptions, while Double results pass through
 * checkDouble and arrayOp applies one operator element by element to two arrays of one element
 * type.
 */
package luego.runtime

import luego.enums.Operators
import luego.types._

/**
  * Contains convenience operations for arithmetic operations on different numeric types.
  *
  * TODO: refactor those methods based on the use of typeclasses.
  */
object NumericOperations {
  /**
   * Returns the magnitude in the argument's own type. Int.MinValue and Long.MinValue have no
   * positive counterpart, so negateExact throws ArithmeticException for them. Any non-numeric
   * argument throws.
   */
  def abs(x: Any): Any = x match {
    case x: Double => Math.abs(x)
    case x: Int => if (x >= 0) x else Math.negateExact(x)
    case x: Long => if (x >= 0) x else Math.negateExact(x)
    case x: BigDecimal => if (x >= BigDecimal(0)) x else -x
    case x: BigInt => if (x >= BigInt(0)) x else -x
    case _ => throw new Exception("abs arithmetic operation called with an argument that is not numeric: " + x.getClass)
  }

  /**
    * We might want to make this configurable so that we throw on NaN or infinite in a configurable way
    */
  def checkDouble(d: Double): Double = {
    // Only NaN is rejected; positive and negative infinity pass through, so 1e308 * 10 returns
    // Infinity while 0.0 / 0.0 throws.
    if (d.isNaN) throw new Exception("Invalid double value " + d) else d
  }

  /**
   * Both arguments are cast to the array type picked by numType, so arrays that do not match
   * numType fail with ClassCastException. The result is a new array of the same length, and
   * neither input is written to.
   */
  def arrayOp(x: Any, y: Any, numType: NumericExt, op: Operators.ArithmOp): Array[_] = numType match {
    case IntType =>
      val xi = x.asInstanceOf[Array[Int]]
      val yi = y.asInstanceOf[Array[Int]]
      // Unequal lengths throw for every operator, though the message speaks of a sum. With equal
      // lengths, Add on [1, 2] and [3, 4] yields [4, 6].
      if (xi.length == yi.length) {
        val arr = new Array[Int](xi.length)
        for (i <- xi.indices) {
          arr(i) = op match {
            // Unlike the scalar plus, minus and mult, these element operations use plain Int
            // arithmetic, so overflow wraps around instead of throwing. Div and Rem by zero throw
            // ArithmeticException.
            case Operators.Add => xi(i) + yi(i)
            case Operators.Sub => xi(i) - yi(i)
            case Operators.Mul => xi(i) * yi(i)
            case Operators.Div => xi(i) / yi(i)
            case Operators.Rem => xi(i) % yi(i)
          }
        }
        arr
      } else throw new Exception("Cannot sum two arrays of different sizes " + xi.length + " and " + yi.length)
    case DoubleType =>
      val xi = x.asInstanceOf[Array[Double]]
      val yi = y.asInstanceOf[Array[Double]]
      if (xi.length == yi.length) {
        val arr = new Array[Double](xi.length)
        for (i <- xi.indices) {
          arr(i) = op match {
            // Every element goes through checkDouble, so a single NaN result such as 0.0 / 0.0
            // aborts the whole operation.
            case Operators.Add => checkDouble(xi(i) + yi(i))
            case Operators.Sub => checkDouble(xi(i) - yi(i))
            case Operators.Mul => checkDouble(xi(i) * yi(i))
            case Operators.Div => checkDouble(xi(i) / yi(i))
            case Operators.Rem => checkDouble(xi(i) % yi(i))
          }
        }
        arr
      } else throw new Exception("Cannot sum two arrays of different sizes " + xi.length + " and " + yi.length)
    case LongType =>
      val xi = x.asInstanceOf[Array[Long]]
      val yi = y.asInstanceOf[Array[Long]]
      if (xi.length == yi.length) {
        val arr = new Array[Long](xi.length)
        for (i <- xi.indices) {
          arr(i) = op match {
            // Long elements also wrap on overflow, and a zero divisor throws ArithmeticException.
            case Operators.Add => xi(i) + yi(i)
            case Operators.Sub => xi(i) - yi(i)
            case Operators.Mul => xi(i) * yi(i)
            case Operators.Div => xi(i) / yi(i)
            case Operators.Rem => xi(i) % yi(i)
          }
        }
        arr
      } else throw new Exception("Cannot sum two arrays of different sizes " + xi.length + " and " + yi.length)
    case BigIntType =>
      val xi = x.asInstanceOf[Array[BigInt]]
      val yi = y.asInstanceOf[Array[BigInt]]
      if (xi.length == yi.length) {
        val arr = new Array[BigInt](xi.length)
        for (i <- xi.indices) {
          arr(i) = op match {
            // BigInt elements cannot overflow; a zero divisor still throws ArithmeticException.
            case Operators.Add => xi(i) + yi(i)
            case Operators.Sub => xi(i) - yi(i)
            case Operators.Mul => xi(i) * yi(i)
            case Operators.Div => xi(i) / yi(i)
            case Operators.Rem => xi(i) % yi(i)
          }
        }
        arr
      } else throw new Exception("Cannot sum two arrays of different sizes " + xi.length + " and " + yi.length)
    case BigDecimalType =>
      val xi = x.asInstanceOf[Array[BigDecimal]]
      val yi = y.asInstanceOf[Array[BigDecimal]]
      if (xi.length == yi.length) {
        val arr = new Array[BigDecimal](xi.length)
        for (i <- xi.indices) {
          arr(i) = op match {
            // BigDecimal division here rounds to the left element's MathContext, as in the scalar
            // div.
            case Operators.Add => xi(i) + yi(i)
            case Operators.Sub => xi(i) - yi(i)
            case Operators.Mul => xi(i) * yi(i)
            case Operators.Div => xi(i) / yi(i)
            case Operators.Rem => xi(i) % yi(i)
          }
        }
        arr
      } else throw new Exception("Cannot sum two arrays of different sizes " + xi.length + " and " + yi.length)
  }

  // Int, Long, Double, BigInt, BigDecimal
  def plus(x: Any, y: Any): Any = {
    (x, y) match {
      //Int
      case (x: Int, y: Int) => Math.addExact(x, y)
      // Int plus Int uses addExact and throws ArithmeticException on overflow instead of
      // promoting. Here the Int is widened so the sum is checked in 64 bits and returned as a
      // Long.
      case (x: Int, y: Long) => Math.addExact(x.toLong, y)
      case (x: Int, y: Double) => checkDouble(x + y)
      case (x: Int, y: BigInt) => BigInt(x) + y
      case (x: Int, y: BigDecimal) => BigDecimal(x) + y
      //Long
      case (x: Long, y: Int) => Math.addExact(x, y.toLong)
      case (x: Long, y: Long) => Math.addExact(x, y)
      // A Long beyond 2^53 in magnitude is rounded when widened to Double, so the sum can differ
      // from exact arithmetic.
      case (x: Long, y: Double) => checkDouble(x + y)
      case (x: Long, y: BigInt) => BigInt(x) + y
      case (x: Long, y: BigDecimal) => BigDecimal(x) + y
      //Double
      case (x: Double, y: Int) => checkDouble(x + y)
      case (x: Double, y: Long) => checkDouble(x + y)
      case (x: Double, y: Double) => checkDouble(x + y)
      // Double and BigInt share no primitive type, so both become BigDecimal: 0.5 + BigInt(2)
      // gives BigDecimal 2.5. An infinite or NaN Double cannot be converted and throws
      // NumberFormatException.
      case (x: Double, y: BigInt) => BigDecimal(x) + BigDecimal(y)
      case (x: Double, y: BigDecimal) => BigDecimal(x) + y
      //BigInt
      case (x: BigInt, y: Int) => x + BigInt(y)
      case (x: BigInt, y: Long) => x + BigInt(y)
      case (x: BigInt, y: Double) => BigDecimal(x) + BigDecimal(y)
      case (x: BigInt, y: BigInt) => x + y
      case (x: BigInt, y: BigDecimal) => BigDecimal(x) + y
      //BigDecimal
      case (x: BigDecimal, y: Int)  => x + BigDecimal(y)
      case (x: BigDecimal, y: Long) => x + BigDecimal(y)
      case (x: BigDecimal, y: Double) => x + BigDecimal(y)
      case (x: BigDecimal, y: BigInt) => x + BigDecimal(y)
      case (x: BigDecimal, y: BigDecimal) => x + y
      // Any pair outside the 25 typed cases lands here. A null operand lands here too, and
      // x.getClass then throws NullPointerException before this message is built.
      case _ => throw new Exception("plus arithmetic operation called with arguments that are not numeric: " + x.getClass + ", " + y.getClass)
    }
  }

  /**
   * Compares by subtracting: smaller(2, 3.5) computes -1.5 and returns true. An Int or Long
   * difference that overflows makes minus throw ArithmeticException, as smaller(Int.MaxValue, -1)
   * does. A NaN difference such as Infinity minus Infinity throws from checkDouble.
   */
  def smaller(x: Any, y: Any): Boolean = minus(x, y) match {
    case x: Double => x < 0
    case x: Int => x < 0
    case x: BigDecimal => x < BigDecimal(0)
    case x: BigInt => x < BigInt(0)
    case x: Long => x < 0
    case (_, _) => throw new Exception("smaller called with arguments that are not numeric: " + x.getClass + ", " + y.getClass)
  }

  /**
   * Equal values of different types compare equal after promotion: smallerOrEqual(2, 2.0) sees 0.0
   * and returns true.
   */
  def smallerOrEqual(x: Any, y: Any): Boolean = minus(x, y) match {
    case x: Double => x <= 0
    case x: Int => x <= 0
    case x: BigDecimal => x <= BigDecimal(0)
    case x: BigInt => x <= BigInt(0)
    case x: Long => x <= 0
    case (_, _) => throw new Exception("smallerOrEqual called with arguments that are not numeric: " + x.getClass + ", " + y.getClass)
  }

  /**
   * True only when the difference is strictly positive; greater(BigInt(5), 4) computes BigInt 1
   * and returns true.
   */
  def greater(x: Any, y: Any): Boolean = minus(x, y) match {
    case x: Double => x > 0
    case x: Int => x > 0
    case x: BigDecimal => x > BigDecimal(0)
    case x: BigInt => x > BigInt(0)
    case x: Long => x > 0
    case (_, _) => throw new Exception("greater called with arguments that are not numeric: " + x.getClass + ", " + y.getClass)
  }

  /**
   * Shares every exception of minus, including overflowing Int or Long differences and NaN
   * differences.
   */
  def greaterOrEqual(x: Any, y: Any): Boolean = minus(x, y) match {
    case x: Double => x >= 0
    case x: Int => x >= 0
    case x: BigDecimal => x >= BigDecimal(0)
    case x: BigInt => x >= BigInt(0)
    case x: Long => x >= 0
    case (_, _) => throw new Exception("greaterOrEqual called with arguments that are not numeric: " + x.getClass + ", " + y.getClass)
  }

  // Int, Long, Double, BigInt, BigDecimal
  def minus(x: Any, y: Any): Any = {
    (x, y) match {
      //Int
      case (x: Int, y: Int) => Math.subtractExact(x, y)
      // Mirrors plus case by case: the same promotion, subtractExact for overflow-checked Int and
      // Long results, and checkDouble on every Double result.
      case (x: Int, y: Long) => Math.subtractExact(x.toLong, y)
      case (x: Int, y: Double) => checkDouble(x - y)
      case (x: Int, y: BigInt) => BigInt(x) - y
      case (x: Int, y: BigDecimal) => BigDecimal(x) - y
      //Long
      case (x: Long, y: Int) => Math.subtractExact(x, y.toLong)
      case (x: Long, y: Long) => Math.subtractExact(x, y)
      case (x: Long, y: Double) => checkDouble(x - y)
      case (x: Long, y: BigInt) => BigInt(x) - y
      case (x: Long, y: BigDecimal) => BigDecimal(x) - y
      //Double
      case (x: Double, y: Int) => checkDouble(x - y)
      case (x: Double, y: Long) => checkDouble(x - y)
      case (x: Double, y: Double) => checkDouble(x - y)
      // 1.5 - BigInt(1) gives BigDecimal 0.5; a non-finite Double throws NumberFormatException
      // when converted.
      case (x: Double, y: BigInt) => BigDecimal(x) - BigDecimal(y)
      case (x: Double, y: BigDecimal) => BigDecimal(x) - y
      //BigInt
      case (x: BigInt, y: Int) => x - BigInt(y)
      case (x: BigInt, y: Long) => x - BigInt(y)
      case (x: BigInt, y: Double) => BigDecimal(x) - BigDecimal(y)
      case (x: BigInt, y: BigInt) => x - y
      case (x: BigInt, y: BigDecimal) => BigDecimal(x) - y
      //BigDecimal
      case (x: BigDecimal, y: Int)  => x - BigDecimal(y)
      case (x: BigDecimal, y: Long) => x - BigDecimal(y)
      case (x: BigDecimal, y: Double) => x - BigDecimal(y)
      case (x: BigDecimal, y: BigInt) => x - BigDecimal(y)
      case (x: BigDecimal, y: BigDecimal) => x - y
      case _ => throw new Exception("minus arithmetic operation called with arguments that are not numeric: " + x.getClass + ", " + y.getClass)
    }
  }

  def mult(x: Any, y: Any): Any = {
    (x, y) match {
      //Int
      case (x: Int, y: Int) => Math.multiplyExact(x, y)
      // multiplyExact throws ArithmeticException on overflow. Int times Int stays Int, so 65536 *
      // 65536 throws instead of promoting to Long.
      case (x: Int, y: Long) => Math.multiplyExact(x.toLong, y)
      case (x: Int, y: Double) => checkDouble(x * y)
      case (x: Int, y: BigInt) => BigInt(x) * y
      case (x: Int, y: BigDecimal) => BigDecimal(x) * y
      //Long
      case (x: Long, y: Int) => Math.multiplyExact(x, y.toLong)
      case (x: Long, y: Long) => Math.multiplyExact(x, y)
      // The product is in Double, so checkDouble only rejects NaN; an overflowing product comes
      // back as an infinity.
      case (x: Long, y: Double) => checkDouble(x * y)
      case (x: Long, y: BigInt) => BigInt(x) * y
      case (x: Long, y: BigDecimal) => BigDecimal(x) * y
      //Double
      case (x: Double, y: Int) => checkDouble(x * y)
      case (x: Double, y: Long) => checkDouble(x * y)
      case (x: Double, y: Double) => checkDouble(x * y)
      // Both factors become BigDecimal, so the product is decimal rather than a rounded Double.
      case (x: Double, y: BigInt) => BigDecimal(x) * BigDecimal(y)
      case (x: Double, y: BigDecimal) => BigDecimal(x) * y
      //BigInt
      case (x: BigInt, y: Int) => x * BigInt(y)
      case (x: BigInt, y: Long) => x * BigInt(y)
      case (x: BigInt, y: Double) => BigDecimal(x) * BigDecimal(y)
      case (x: BigInt, y: BigInt) => x * y
      case (x: BigInt, y: BigDecimal) => BigDecimal(x) * y
      //BigDecimal
      case (x: BigDecimal, y: Int)  => x * BigDecimal(y)
      case (x: BigDecimal, y: Long) => x * BigDecimal(y)
      case (x: BigDecimal, y: Double) => x * BigDecimal(y)
      case (x: BigDecimal, y: BigInt) => x * BigDecimal(y)
      case (x: BigDecimal, y: BigDecimal) => x * y
      case _ => throw new Exception("mult arithmetic operation called with arguments that are not numeric: " + x.getClass + ", " + y.getClass)
    }
  }

  def div(x: Any, y: Any): Any = {
    (x, y) match {
      //Int
      case (x: Int, y: Int) => x / y
      // Integer division truncates toward zero: div(-7, 2) is -3. A zero Int or Long divisor
      // throws ArithmeticException. No exact check is made here, so Int.MinValue / -1 wraps to
      // Int.MinValue.
      case (x: Int, y: Long) => x / y
      // Dividing by 0.0 yields an infinity that checkDouble lets through, while 0 / 0.0 is NaN and
      // throws.
      case (x: Int, y: Double) => checkDouble(x / y)
      case (x: Int, y: BigInt) => BigInt(x) / y
      case (x: Int, y: BigDecimal) => BigDecimal(x) / y
      //Long
      case (x: Long, y: Int) => x / y
      case (x: Long, y: Long) => x / y
      case (x: Long, y: Double) => checkDouble(x / y)
      case (x: Long, y: BigInt) => BigInt(x) / y
      case (x: Long, y: BigDecimal) => BigDecimal(x) / y
      //Double
      case (x: Double, y: Int) => checkDouble(x / y)
      case (x: Double, y: Long) => checkDouble(x / y)
      case (x: Double, y: Double) => checkDouble(x / y)
      case (x: Double, y: BigInt) => BigDecimal(x) / BigDecimal(y)
      case (x: Double, y: BigDecimal) => BigDecimal(x) / y
      //BigInt
      case (x: BigInt, y: Int) => x / BigInt(y)
      case (x: BigInt, y: Long) => x / BigInt(y)
      case (x: BigInt, y: Double) => BigDecimal(x) / BigDecimal(y)
      // BigInt division also truncates toward zero and throws ArithmeticException on a zero
      // divisor.
      case (x: BigInt, y: BigInt) => x / y
      case (x: BigInt, y: BigDecimal) => BigDecimal(x) / y
      //BigDecimal
      case (x: BigDecimal, y: Int)  => x / BigDecimal(y)
      case (x: BigDecimal, y: Long) => x / BigDecimal(y)
      case (x: BigDecimal, y: Double) => x / BigDecimal(y)
      case (x: BigDecimal, y: BigInt) => x / BigDecimal(y)
      // BigDecimal division rounds to the left operand's MathContext. Under the default context, 1
      // / 3 gives a 34-digit decimal instead of throwing for a non-terminating result.
      case (x: BigDecimal, y: BigDecimal) => x / y
      case _ => throw new Exception("div arithmetic operation called with arguments that are not numeric: " + x.getClass + ", " + y.getClass)
    }
  }

  def remainder(x: Any, y: Any): Any = {
    (x, y) match {
      //Int
      case (x: Int, y: Int) => x % y
      // The JVM remainder takes the sign of the dividend: remainder(-7, 3) is -1 and remainder(7,
      // -3) is 1. A zero integer divisor throws ArithmeticException.
      case (x: Int, y: Long) => x % y
      // remainder(5, 2.0) gives 1.0. Any remainder by 0.0 is NaN and throws from checkDouble.
      case (x: Int, y: Double) => checkDouble(x % y)
      case (x: Int, y: BigInt) => BigInt(x) % y
      case (x: Int, y: BigDecimal) => BigDecimal(x) % y
      //Long
      case (x: Long, y: Int) => x % y
      case (x: Long, y: Long) => x % y
      case (x: Long, y: Double) => checkDouble(x % y)
      case (x: Long, y: BigInt) => BigInt(x) % y
      case (x: Long, y: BigDecimal) => BigDecimal(x) % y
      //Double
      case (x: Double, y: Int) => checkDouble(x % y)
      case (x: Double, y: Long) => checkDouble(x % y)
      case (x: Double, y: Double) => checkDouble(x % y)
      case (x: Double, y: BigInt) => BigDecimal(x) % BigDecimal(y)
      case (x: Double, y: BigDecimal) => BigDecimal(x) % y
      //BigInt
      case (x: BigInt, y: Int) => x % BigInt(y)
      case (x: BigInt, y: Long) => x % BigInt(y)
      case (x: BigInt, y: Double) => BigDecimal(x) % BigDecimal(y)
      // BigInt % is the truncating remainder, signed like the dividend.
      case (x: BigInt, y: BigInt) => x % y
      case (x: BigInt, y: BigDecimal) => BigDecimal(x) % y
      //BigDecimal
      case (x: BigDecimal, y: Int)  => x % BigDecimal(y)
      case (x: BigDecimal, y: Long) => x % BigDecimal(y)
      case (x: BigDecimal, y: Double) => x % BigDecimal(y)
      case (x: BigDecimal, y: BigInt) => x % BigDecimal(y)
      case (x: BigDecimal, y: BigDecimal) => x % y
      // As in plus, a null operand makes x.getClass throw NullPointerException here.
      case _ => throw new Exception("remainder arithmetic operation called with arguments that are not numeric: " + x.getClass + ", " + y.getClass)
    }
  }
}

/*
 * Builds the "luego.math" package once, as the value of mathPack, and hands it back fully
 * populated. A LuegoPackage is created, a Rounding enum type is declared on it, and then
 * constants, arithmetic, rounding, trigonometric and small vector helpers are registered one after
 * another. Each registration pairs a Scala closure with a FunctionType signature and a description
 * string inside an LGFunctionDef0, 1, 2 or 3. Closures with typed parameters are cast to Fun1,
 * Fun2 or Fun3 so they fit where those function types are expected. The generic local helpers for
 * element-wise vector arithmetic sit inside the same initializer block, where the vector closures
 * call them.
 */
package luego.funlibs

import luego.runtime.NumericOperations
import luego.types._
import luego.types.LGFunctionDef.{Fun1, Fun2, Fun3}

object LGMathPackage {
  /**
   * Evaluated once, when LGMathPackage is first accessed; every registration below runs as part of
   * that single initialization.
   */
  val mathPack = {
    val mp = new LuegoPackage("luego.math", List())

    // Sums left to right starting from the Numeric zero, so an empty array yields zero; for Ints,
    // [1, 2, 3] gives 6 and overflow wraps as plain Int addition does.
    def arraySum[T: Numeric](values: Array[T]): T = {
      val num = implicitly[Numeric[T]]
      var result = num.zero
      var i = 0
      while(i < values.length) {
        result = num.plus(result, values(i))
        i += 1
      }
      result
    }

    // Works on a clone of v1, so neither input array is modified. The loop is driven by v1's
    // length: [1, 2] plus [10, 20, 30] gives [11, 22], while a v2 shorter than v1 throws
    // ArrayIndexOutOfBoundsException.
    def addVectors[T: Numeric](v1: Array[T], v2: Array[T]): Array[T] = {
      val num = implicitly[Numeric[T]]
      val result = v1.clone()
      var i = 0
      while(i < v1.length) {
        result(i) = (num.plus(result(i), v2(i)))
        i = i + 1
      }
      result
    }

    // Same shape as addVectors but multiplies element-wise: [2, 3] times [4, 5] gives [8, 15].
    // v1's length sets the result length and v2 must be at least that long.
    def multVectors[T: Numeric](v1: Array[T], v2: Array[T]): Array[T] = {
      val num = implicitly[Numeric[T]]
      val result = v1.clone()
      var i = 0
      while(i < v1.length) {
        result(i) = num.times(result(i), v2(i))
        i += 1
      }
      result
    }

    /*
     * Returns the dot product of a vector and a matrix. Assumes vector length matches matrix row count, 
     * but will not fail otherwise.
     */
    def dotProduct(vector: Array[Int], matrix: Array[Array[Int]]) : Array[Int] = {
      (0 until matrix(0).size).toArray.map {
        // One output entry per column, with the column count taken from the first row's width.
        colIdx =>
          // A row shorter than colIdx + 1 throws here.
          val colVec = matrix.map(rowVec => rowVec(colIdx)) //extract column vector
          // zip stops at the shorter of vector and column. For vector [1, 2] and matrix [[3, 4],
          // [5, 6]], column 0 is [3, 5], giving 1*3 + 2*5 = 13; column 1 gives 4 + 12 = 16, so the
          // result is [13, 16].
          val elemWiseProd = vector.zip(colVec).map {
            entryTuple => entryTuple._1 * entryTuple._2
          }
          // Int sum, so large products wrap around on overflow.
          elemWiseProd.sum
      }
    }

    //Enum types
    mp.newEnumType("Rounding", "UP","DOWN", "CEILING", "FLOOR", "HALF_UP", "HALF_DOWN", "HALF_EVEN", "UNNECESSARY")

    //Numeric constants
    mp.registerFunction(LGFunctionDef0(mp, "IntMinValue", FunctionType(List(), IntType), () => { Int.MinValue }), 
      "The smallest value representable as an Integer")
    mp.registerFunction(LGFunctionDef0(mp, "IntMaxValue", FunctionType(List(), IntType), () => { Int.MaxValue }), 
      "The largest value representable as an Integer")
    mp.registerFunction(LGFunctionDef0(mp, "LongMinValue", FunctionType(List(), LongType), () => { Long.MinValue }), 
      "The smallest value representable as a Long")
    mp.registerFunction(LGFunctionDef0(mp, "LongMaxValue", FunctionType(List(), LongType), () => { Long.MaxValue }), 
      "The largest value representable as a Long")
    // Negates MAX_VALUE to get the most negative finite double; java.lang.Double.MIN_VALUE would
    // instead be the smallest positive double.
    mp.registerFunction(LGFunctionDef0(mp, "DoubleMinValue", FunctionType(List(), DoubleType), () => { 
      -java.lang.Double.MAX_VALUE }), 
      "The smallest value representable as a Double")
    mp.registerFunction(LGFunctionDef0(mp, "DoubleMaxValue", FunctionType(List(), DoubleType), () => { 
      java.lang.Double.MAX_VALUE }), 
      "The largest value representable as a Double")
    mp.registerFunction(LGFunctionDef0(mp, "pi", FunctionType(List(), DoubleType), () => { Math.PI }), 
      "The double value that is closer than any other to pi, the ratio of the circumference of a circle to its diameter")
    mp.registerFunction(LGFunctionDef0(mp, "E", FunctionType(List(), DoubleType), () => { Math.E }), 
      "The double value that is closer than any other to e, the base of the natural logarithms")

    //Basic arithmetics
    mp.registerFunction(LGFunctionDef0(mp, "random", FunctionType(List(), DoubleType), () => { math.random() }), 
      "Returns a double value with a positive sign, greater than or equal to 0.0 and less than 1.0")

    //Min, Max
    mp.registerFunction(LGFunctionDef1(mp, "signum", FunctionType(List(TypeParam("X", NumericType)), IntType), 
      (_:Any) match {
      // math.signum on a Double returns -1.0, 0.0 or 1.0 before toInt; a NaN argument stays NaN
      // and toInt turns it into 0.
      case x: Double => math.signum(x).toInt
      case x: Int => math.signum(x).toInt
      case x: Long => math.signum(x).toInt
      // The underlying java.math values report signum directly as -1, 0 or 1. Any runtime type not
      // listed in this match raises a MatchError.
      case x: BigDecimal => x.bigDecimal.signum
      case x: BigInt => x.bigInteger.signum
    }), "Returns the signum of the argument: zero if the argument is zero, 1.0 if the argument is greater than " +
      "zero, -1.0 if the argument is less than zero")
    // Both arguments must share one runtime class. An Int paired with a Long matches none of the
    // typed cases and falls through to the exception below.
    mp.registerFunction(LGFunctionDef2(mp, "min", FunctionType(List(TypeParam("X", NumericType), 
      TypeParam("X", NumericType)), TypeParam("X", NumericType)), 
      (_:Any, _:Any) match {
      // math.min on Doubles returns NaN when either side is NaN.
      case (x: Double, y: Double) => math.min(x, y)
      case (x: Int, y: Int) => math.min(x, y)
      case (x: Long, y: Long) => math.min(x, y)
      // Compares by numeric value; when the two are equal, x is returned.
      case (x: BigDecimal, y: BigDecimal) => if(x > y) y else x
      case (x: BigInt, y: BigInt) => if(x > y) y else x
      case (x, y) => throw new Exception("min function has been passed wrong argument types: " + x.getClass + 
        ", " + y.getClass)
    }), "Returns the smaller of two numeric values")
    // Mirrors min; for equal BigDecimal or BigInt values the >= test returns x.
    mp.registerFunction(LGFunctionDef2(mp, "max", FunctionType(List(TypeParam("X", NumericType), 
      TypeParam("X", NumericType)), TypeParam("X", NumericType)), 
      (_:Any, _:Any) match {
      case (x: Double, y: Double) => math.max(x, y)
      case (x: Int, y: Int) => math.max(x, y)
      case (x: Long, y: Long) => math.max(x, y)
      case (x: BigDecimal, y: BigDecimal) => if(x >= y) x else y
      case (x: BigInt, y: BigInt) => if(x >= y) x else y
      case (x, y) => throw new Exception("max function has been passed wrong argument types: " + x.getClass + 
        ", " + y.getClass)
    }), "Returns the larger of two numeric values")
    mp.registerFunction(LGFunctionDef1(mp, "abs", FunctionType(List(TypeParam("X", NumericType)), 
      TypeParam("X", NumericType)), 
      NumericOperations.abs(_:Any)), "Returns the absolute value of the numeric argument")
    // The comparison is strict and works on binary doubles: approxEq(1.0, 1.1, 0.1) is false,
    // because 1.1 - 1.0 evaluates to 0.10000000000000009.
    mp.registerFunction(LGFunctionDef3(mp, "approxEq", FunctionType(List(DoubleType, DoubleType, 
      DoubleType), BooleanType), 
      ((x:Double,y:Double,precision:Double) => math.abs(x-y) < precision).asInstanceOf[Fun3]), "Approximately equals")
    // BigDecimal subtraction is exact here, yet (1.0, 1.1, 0.1) is still false, because 0.1 < 0.1
    // fails.
    mp.registerFunction(LGFunctionDef3(mp, "approxEqBD", FunctionType(List(BigDecimalType, BigDecimalType, 
      BigDecimalType), BooleanType), 
      ((x:BigDecimal,y:BigDecimal,precision:BigDecimal) => (x-y).abs < precision).asInstanceOf[Fun3]), 
      "Approximately equals for big decimals")
    //Rounding behaviour and scale of decimal numbers
    mp.registerFunction(LGFunctionDef2(mp, "scale", 
      FunctionType(List(BigDecimalType, IntType), BigDecimalType), 
      ((x:BigDecimal,s:Int) => x.setScale(s)).asInstanceOf[Fun2]), "Returns a new BigDecimal with scale s")
    // The text argument is matched against the same eight names declared in the Rounding enum. For
    // example, 2.345 at scale 2 becomes 2.34 with HALF_EVEN and 2.35 with HALF_UP. Any other
    // string raises a MatchError.
    mp.registerFunction(LGFunctionDef3(mp, "scaleAndRounding", 
      FunctionType(List(BigDecimalType, IntType, TextType), BigDecimalType), 
      ((x:BigDecimal,s:Int,roundingType:String) => roundingType match { 
        case "UP" => x.setScale(s, BigDecimal.RoundingMode.UP)
        case "DOWN" => x.setScale(s, BigDecimal.RoundingMode.DOWN)
        case "FLOOR" => x.setScale(s, BigDecimal.RoundingMode.FLOOR)
        case "HALF_DOWN" => x.setScale(s, BigDecimal.RoundingMode.HALF_DOWN)
        case "HALF_EVEN" => x.setScale(s, BigDecimal.RoundingMode.HALF_EVEN)
        case "CEILING" => x.setScale(s, BigDecimal.RoundingMode.CEILING)
        case "HALF_UP" => x.setScale(s, BigDecimal.RoundingMode.HALF_UP)
        // UNNECESSARY throws ArithmeticException whenever reaching scale s would require
        // discarding nonzero digits.
        case "UNNECESSARY" => x.setScale(s, BigDecimal.RoundingMode.UNNECESSARY)
      }).asInstanceOf[Fun3]), "Returns a new BigDecimal with scale s and rounding r")
    //Returns BigDecimal tuple containing integer part of quotient and remainder
    mp.registerFunction(LGFunctionDef2(mp, "divideAndRemainder", 
      FunctionType(List(BigDecimalType, BigDecimalType), TupleType(BigDecimalType, BigDecimalType)), 
      ((x:BigDecimal,y:BigDecimal) => x /% y).asInstanceOf[Fun2]), 
      "Returns a tuple containing the integer part of the quotient (x / y) rounded down and the remainder (x % y)")
    // math.round on a Double returns a Long, with halves going toward positive infinity: 2.5 gives
    // 3, -2.5 gives -2. NaN gives 0.
    mp.registerFunction(LGFunctionDef1(mp, "round", FunctionType(List(DoubleType), LongType), 
      ((x:Double) => math.round(x)).asInstanceOf[Fun1]), 
      "Returns the closest Long to the argument")
    // The Long from math.round is narrowed with toInt, which keeps only the low 32 bits. As a
    // result, 3.0e9 rounds to 3000000000 and becomes -1294967296.
    mp.registerFunction(LGFunctionDef1(mp, "roundInt", FunctionType(List(DoubleType), IntType), 
      ((x:Double) => math.round(x).toInt).asInstanceOf[Fun1]), 
      "Returns the closest Int to the argument")

    //Ceil, Floor
    mp.registerFunction(LGFunctionDef1(mp, "ceil", FunctionType(List(DoubleType), LongType), 
      ((x:Double) => math.ceil(x).toLong).asInstanceOf[Fun1]), 
      "Returns the smallest (closest to negative infinity) long value that is greater than or equal to the argument")
    // Double.toInt saturates instead of wrapping: a ceiling above Int.MaxValue yields
    // Int.MaxValue, and NaN yields 0.
    mp.registerFunction(LGFunctionDef1(mp, "ceilInt", FunctionType(List(DoubleType), IntType), 
      ((x:Double) => math.ceil(x).toInt).asInstanceOf[Fun1]), 
      "Returns the smallest (closest to negative infinity) integer value that is greater than or equal to the argument")
    // Double.toLong saturates at Long's bounds and maps NaN to 0.
    mp.registerFunction(LGFunctionDef1(mp, "floor", FunctionType(List(DoubleType), LongType), 
      ((x:Double) => math.floor(x).toLong).asInstanceOf[Fun1]), 
      "Returns the largest (closest to positive infinity) long value that is less than or equal to the argument")
    mp.registerFunction(LGFunctionDef1(mp, "floorInt", FunctionType(List(DoubleType), IntType), 
      ((x:Double) => math.floor(x).toInt).asInstanceOf[Fun1]), 
      "Returns the largest (closest to positive infinity) integer value that is less than or equal to the argument")
    // Rounds toward negative infinity, so floorDiv(-7, 2) is -4 whereas -7 / 2 is -3. A zero
    // divisor throws ArithmeticException.
    mp.registerFunction(LGFunctionDef2(mp, "floorDiv", 
      FunctionType(List(LongType, LongType), LongType), 
      ((x:Long, y:Long) => math.floorDiv(x, y)).asInstanceOf[Fun2]), 
      "Divides the first parameter by the second one, and then performs a floor operation over the result, " +
      "returning the Long that is less or equal to the quotient")

    //Logarithm, Exp, Sqrt, Cbrt
    mp.registerFunction(LGFunctionDef1(mp, "log", FunctionType(List(DoubleType), DoubleType), 
      ((x:Double) => math.log(x)).asInstanceOf[Fun1]), 
      "Returns the natural logarithm (base e) of a double value")
    // Negative input gives NaN and zero gives negative infinity.
    mp.registerFunction(LGFunctionDef1(mp, "log10", FunctionType(List(DoubleType), DoubleType), 
      ((x:Double) => math.log10(x)).asInstanceOf[Fun1]), 
      "Returns the base 10 logarithm of a double value")
    mp.registerFunction(LGFunctionDef1(mp, "exp", FunctionType(List(DoubleType), DoubleType), 
      ((x:Double) => math.exp(x)).asInstanceOf[Fun1]), 
      "Returns Euler's number e raised to the power of a double value")
    // Negative input gives NaN rather than an exception.
    mp.registerFunction(LGFunctionDef1(mp, "sqrt", FunctionType(List(DoubleType), DoubleType), 
      ((x:Double) => math.sqrt(x)).asInstanceOf[Fun1]), 
      "Returns the correctly rounded positive square root of a double value")
    // -0.0 passes the x >= 0 test and yields Some(-0.0). NaN fails every comparison, so it yields
    // None.
    mp.registerFunction(LGFunctionDef1(mp, "sqrtSafe", FunctionType(List(DoubleType), 
      OptionType(DoubleType)), 
      ((x:Double) => { if(x >= 0) Some(math.sqrt(x)) else None }).asInstanceOf[Fun1]), 
      "Returns the correctly rounded square root of a double value wrapped in an option")
    // Division truncates toward zero, so 7 / -2 is -3. Int.MinValue / -1 overflows back to
    // Int.MinValue instead of failing.
    mp.registerFunction(LGFunctionDef2(mp, "divSafe", FunctionType(List(IntType, IntType), OptionType(IntType)), 
      ((x:Int,y:Int) => { if(y != 0) Some(x / y) else None }).asInstanceOf[Fun2]), 
      "Returns the division of two integers wrapped in an option in case the divider is zero")
    // Unlike sqrt, cbrt accepts negative input: -8.0 gives -2.0.
    mp.registerFunction(LGFunctionDef1(mp, "cbrt", FunctionType(List(DoubleType), DoubleType), 
      ((x:Double) => math.cbrt(x)).asInstanceOf[Fun1]), 
      "Returns the cube root of a double value")

    // The radius is squared, so a negative radius gives the same area as its absolute value.
    mp.registerFunction(LGFunctionDef1(mp, "areaOfCircle", FunctionType(List(DoubleType), DoubleType), 
      ((radius:Double) => Math.PI * radius * radius).asInstanceOf[Fun1]), 
      "Returns the area of a circle of radius r")
    // Multiplies by 4 and then divides by 3 after cubing; radius 1.0 gives about 4.18879.
    mp.registerFunction(LGFunctionDef1(mp, "volumeOfSphere", FunctionType(List(DoubleType), DoubleType), 
      ((radius:Double) => Math.PI * radius * radius * radius * 4.0 / 3.0).asInstanceOf[Fun1]), 
      "Returns the volume of a sphere of radius r")

    //Angle conversions
    mp.registerFunction(LGFunctionDef1(mp, "toDegrees", FunctionType(List(DoubleType), DoubleType), 
      ((x:Double) => math.toDegrees(x)).asInstanceOf[Fun1]), 
      "Converts an angle measured in radians to an approximately equivalent angle measured in degrees")
    // Takes degrees and returns radians, so 180.0 gives pi.
    mp.registerFunction(LGFunctionDef1(mp, "toRadians", FunctionType(List(DoubleType), DoubleType), 
      ((x:Double) => math.toRadians(x)).asInstanceOf[Fun1]), 
      "Converts an angle measured in degrees to an approximately equivalent angle measured in radians")

    //Trig
    mp.registerFunction(LGFunctionDef1(mp, "cos", FunctionType(List(DoubleType), DoubleType), 
      ((x:Double) => math.cos(x)).asInstanceOf[Fun1]), 
      "Returns the trigonometric cosine of an angle")
    mp.registerFunction(LGFunctionDef1(mp, "sin", FunctionType(List(DoubleType), DoubleType), 
      ((x:Double) => math.sin(x)).asInstanceOf[Fun1]), 
      "Returns the trigonometric sine of an angle")
    // Angles are in radians. tan(pi / 2) returns a very large finite number, not infinity, because
    // pi / 2 as a double is not exact.
    mp.registerFunction(LGFunctionDef1(mp, "tan", FunctionType(List(DoubleType), DoubleType), 
      ((x:Double) => math.tan(x)).asInstanceOf[Fun1]), 
      "Returns the trigonometric tangent of an angle")
    // Input outside -1.0 through 1.0 gives NaN; acosSafe below returns None for the same inputs.
    mp.registerFunction(LGFunctionDef1(mp, "acos", FunctionType(List(DoubleType), DoubleType), 
      ((x:Double) => math.acos(x)).asInstanceOf[Fun1]), 
      "Returns the arc cosine of a value; the returned angle is in the range 0.0 through pi")
    mp.registerFunction(LGFunctionDef1(mp, "asin", FunctionType(List(DoubleType), DoubleType), 
      ((x:Double) => math.asin(x)).asInstanceOf[Fun1]), 
      "Returns the arc sine of a value; the returned angle is in the range -pi/2 through pi/2")
    mp.registerFunction(LGFunctionDef1(mp, "acosSafe", FunctionType(List(DoubleType), OptionType(DoubleType)), 
      ((x:Double) => { 
        // Both bounds are inclusive, so -1.0 and 1.0 give pi and 0.0. NaN fails both tests and
        // yields None.
        if(x >= -1.0 && x <= 1.0) Some(math.acos(x)) else 
          None 
      }).asInstanceOf[Fun1]), 
      "Returns the arc cosine of a value wrapped in an option; the returned angle is in the range 0.0 through pi")
    // Same inclusive range check as acosSafe, applied to the arc sine.
    mp.registerFunction(LGFunctionDef1(mp, "asinSafe", FunctionType(List(DoubleType), OptionType(DoubleType)), 
      ((x:Double) => { if(x >= -1.0 && x <= 1.0) Some(math.asin(x)) else 
        None }).asInstanceOf[Fun1]), 
      "Returns the arc sine of a value wrapped in an option; the returned angle is in the range -pi/2 through pi/2")
    // Accepts any double; infinite inputs map to plus or minus pi / 2.
    mp.registerFunction(LGFunctionDef1(mp, "atan", FunctionType(List(DoubleType), DoubleType), 
      ((x:Double) => math.atan(x)).asInstanceOf[Fun1]), 
      "Returns the arc tangent of a value; the returned angle is in the range -pi/2 through pi/2")

    //Hyperbolic stuff
    mp.registerFunction(LGFunctionDef1(mp, "cosh", FunctionType(List(DoubleType), DoubleType), 
      ((x:Double) => math.cosh(x)).asInstanceOf[Fun1]), 
      "Returns the hyperbolic cosine of a double value")
    mp.registerFunction(LGFunctionDef1(mp, "sinh", FunctionType(List(DoubleType), DoubleType), 
      ((x:Double) => math.sinh(x)).asInstanceOf[Fun1]), 
      "Returns the hyperbolic sine of a double value")
    // Saturates to plus or minus 1.0 for large-magnitude input.
    mp.registerFunction(LGFunctionDef1(mp, "tanh", FunctionType(List(DoubleType), DoubleType), 
      ((x:Double) => math.tanh(x)).asInstanceOf[Fun1]), 
      "Returns the hyperbolic tangent of a double value")

    //Pow, hypot
    mp.registerFunction(LGFunctionDef2(mp, "pow", FunctionType(List(DoubleType, DoubleType), 
      DoubleType), 
      ((x:Double, y:Double) => math.pow(x, y)).asInstanceOf[Fun2]), 
      "Returns the value of the first argument raised to the power of the second argument")
    // Delegates BigDecimal exponentiation to the spire library's pow.
    mp.registerFunction(LGFunctionDef2(mp, "powBD", FunctionType(List(BigDecimalType, BigDecimalType), 
      BigDecimalType), 
      ((x:BigDecimal, y:BigDecimal) => spire.math.pow(x, y)).asInstanceOf[Fun2]), 
      "Returns the value of the first argument raised to the power of the second argument")
    // For example, hypot(3.0, 4.0) gives 5.0.
    mp.registerFunction(LGFunctionDef2(mp, "hypot", FunctionType(List(DoubleType, DoubleType), 
      DoubleType), 
      ((x:Double, y:Double) => math.hypot(x, y)).asInstanceOf[Fun2]), 
      "Returns sqrt(x*x + y*y) without intermediate overflow or underflow")

    //Some linalg related functions
    mp.registerFunction(LGFunctionDef2(mp, "addVectors", FunctionType(List(SeqType(DoubleType), 
      SeqType(DoubleType)), SeqType(DoubleType)), 
      ((v1: Array[Double], v2: Array[Double]) => addVectors(v1, v2)).asInstanceOf[Fun2]), 
      "Sum of two vectors of doubles (represented as arrays)")
    // Reuses the generic addVectors with Numeric[Int], so each element sum wraps on overflow. The
    // cast closure takes Arrays, so the runtime values behind the SeqType arguments must actually
    // be arrays.
    mp.registerFunction(LGFunctionDef2(mp, "addVectorsI", FunctionType(List(SeqType(IntType), 
      SeqType(IntType)), SeqType(IntType)), 
      ((v1: Array[Int], v2: Array[Int]) => addVectors(v1, v2)).asInstanceOf[Fun2]), 
      "Sum of two vectors of integers (represented as arrays)")
    // Evaluates by Horner's rule with the highest-degree coefficient first. For coefficients [2,
    // 3, 4] at arg 5: the start is 2, then 5*2 + 3 = 13, then 5*13 + 4 = 69, which equals 2*25 +
    // 3*5 + 4.
    mp.registerFunction(LGFunctionDef2(mp, "polynomial", FunctionType(List(SeqType(DoubleType), 
      DoubleType), DoubleType), ((coefficients: Array[Double], arg: Double) => {
        // An empty coefficient array throws ArrayIndexOutOfBoundsException on this read.
        var result = coefficients(0)
        // With a single coefficient, the range 1 to 0 is empty, so that coefficient is returned
        // unchanged.
        for(j <- 1 to (coefficients.length - 1)) {
          result = arg * result + coefficients(j)
        }
        result
      }).asInstanceOf[Fun2]), "Evaluate a polynomial with passed coefficients at arg. The array of coefficients must have at least one element.")
    // The populated package becomes the value of mathPack.
    mp
  }
}

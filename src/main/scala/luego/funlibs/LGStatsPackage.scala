/*
 * Computes descriptive statistics over numeric collections and double arrays (means, variance,
 * standard deviation, k-th largest or smallest, Pearson correlation) and exposes six of them to
 * Luego as the package "luego.stats". Only the k-th element helpers modify their input, because
 * they sort the array in place. statPack is built once, when the object is initialised: it creates
 * the package, registers each function with a declared FunctionType and a description, and returns
 * it.
 */
package luego.funlibs

import java.util

import luego.types.{DoubleType, FunctionType, LGFunctionDef, LGFunctionDef1, LGFunctionDef2, LuegoPackage, SeqType, TupleType}

import scala.math.Numeric.Implicits._

object LGStatsPackage {

    /**
     * Sums in T, then converts to Double and divides by the count, e.g. [1,2,6] gives 9/3 = 3.0;
     * an empty collection gives 0.0/0, which is NaN.
     */
    def mean[T: Numeric](xs: Iterable[T]): Double = xs.sum.toDouble / xs.size
  
    /**
     * Multiplies all values, then takes the n-th root, e.g. [2,8] gives the product 16 and pow(16,
     * 0.5) = 4.0.
     */
    def geometricMean(arr: Array[Double]): Double = Math.pow(arr.product,1.0/arr.length)

    // Sorts v in place; NaN when k is out of range.
    def kthLargest(v: Array[Double], k: Int): Double = {
      var r: Double = Double.NaN
      val index = k-1
      if (v!=null && v.length>index && index>=0) {
        util.Arrays.sort(v)
        // The sorted array is ascending, so the k-th largest is counted back from the end, e.g.
        // [1,3,5,9] with k=2 reads v(4-1-1) = 5.
        r = v(v.length - index -1)
      }
      r
    }

    def kthSmallest(v: Array[Double], k: Int): Double = {
      var r: Double = Double.NaN
      val index = k-1
      if (v!=null && v.length>index && index>=0) {
        util.Arrays.sort(v)
        // k is 1-based, so k=1 reads v(0), the minimum after sorting.
        r = v(index)
      }
      r
    }

    def correlationCoefficient(X: Array[Double], Y: Array[Double]): Double = {
      if (X.length!=Y.length)
        throw new Exception("Cannot calculate correlation coefficient between arrays of different length")
      var sum_X = 0.0
      var sum_Y = 0.0
      var sum_XY = 0.0
      var squareSum_X = 0.0
      var squareSum_Y = 0.0

      // A single pass collects the five sums the Pearson formula needs, so neither array's mean is
      // computed separately.
      for (i <- 0 until X.length) {
        sum_X = sum_X + X(i)
        sum_Y = sum_Y + Y(i)
        sum_XY = sum_XY + X(i) * Y(i)
        squareSum_X = squareSum_X + X(i) * X(i)
        squareSum_Y = squareSum_Y + Y(i) * Y(i)
      }
      // use formula for calculating correlation coefficient.
      (X.length * sum_XY - sum_X * sum_Y)/Math.sqrt((X.length * squareSum_X - sum_X * sum_X) * (Y.length * squareSum_Y - sum_Y * sum_Y))
    }

    private def standardDev(a: Array[Double]):Double= {
      var sum = 0.0
      var sq_sum = 0.0
    
      for ( i <- 0 until a.length) {
        val ai = a.apply(i)
        sum += ai
        sq_sum += ai * ai
      }
    
      val mean = sum/a.length
      val variance = sq_sum / a.length - mean * mean
    
      Math.sqrt(variance)
    }

    
    def variance[T: Numeric](xs: Iterable[T]): Double = {
      val avg = mean(xs)
    
      // Divides by the count, not count-1, which gives the population variance, e.g. [1,3] has
      // mean 2 and squared deviations 1+1, so the result is 2/2 = 1.0.
      xs.map(_.toDouble).map(a => math.pow(a - avg, 2)).sum / xs.size
    }
    
    def stdDev[T: Numeric](xs: Iterable[T]): Double = scala.math.sqrt(variance(xs))

    def meanAndStdDev[T: Numeric](xs: Iterable[T]): (Double,Double) = {
      // The mean is computed once and reused inside the square root, so the pair matches
      // (mean(xs), stdDev(xs)).
      val avg = mean(xs)
      (avg, scala.math.sqrt(xs.map(_.toDouble).map(a => math.pow(a - avg, 2)).sum / xs.size))
    }

  /**
   * Built during object initialisation, so every function is registered before any caller can read
   * statPack.
   */
  val statPack: LuegoPackage = {
      val mp = new LuegoPackage("luego.stats", List())

      val type0 = FunctionType(List(SeqType(DoubleType)), DoubleType)
      // The Array[Double] is implicitly wrapped so it can be passed as an Iterable; the lambda is
      // then cast to the Fun1 shape that LGFunctionDef1 takes.
      val fun0 = (values: Array[Double]) => mean(values)
      val description0 = "Compute the mean value for an array of double values"
      mp.registerFunction(LGFunctionDef1(mp, "mean", type0, fun0.asInstanceOf[LGFunctionDef.Fun1]), description0)

      val type1 = FunctionType(List(SeqType(DoubleType)), DoubleType)
      val fun1 = (values: Array[Double]) => geometricMean(values)
      val description1 = "Compute the geometric mean for an array of double values"
      mp.registerFunction(LGFunctionDef1(mp, "geometricMean", type1, fun1.asInstanceOf[LGFunctionDef.Fun1]), description1)

      val type2 = FunctionType(List(SeqType(DoubleType)), DoubleType)
      val fun2 = (values: Array[Double]) => variance(values)
      val description2 = "Compute the variance for an array of double values"
      mp.registerFunction(LGFunctionDef1(mp, "variance", type2, fun2.asInstanceOf[LGFunctionDef.Fun1]), description2)

      val type3 = FunctionType(List(SeqType(DoubleType), SeqType(DoubleType)), DoubleType)
      val fun3 = (X: Array[Double], Y: Array[Double]) => correlationCoefficient(X,Y)
      val description3 = "Compute the correlation coefficient between two arrays"
      mp.registerFunction(LGFunctionDef2(mp, "correlationCoeff", type3, fun3.asInstanceOf[LGFunctionDef.Fun2]), description3)

      val type4 = FunctionType(List(SeqType(DoubleType)), DoubleType)
      val fun4 = (values: Array[Double]) => stdDev(values)
      val description4 = "Compute the standard deviation for an array of double values"
      mp.registerFunction(LGFunctionDef1(mp, "stdDev", type4, fun4.asInstanceOf[LGFunctionDef.Fun1]), description4)

      val type5 = FunctionType(List(SeqType(DoubleType)), TupleType(DoubleType,DoubleType))
      val fun5 = (values: Array[Double]) => meanAndStdDev(values)
      val description5 = "Compute the mean value and standard deviation for an array of double values"
      mp.registerFunction(LGFunctionDef1(mp, "meanAndStdDev", type5, fun5.asInstanceOf[LGFunctionDef.Fun1]), description5)

      // Multiplies the k factors from n-k+1 up to n, giving n!/(n-k)!, e.g. n=5, k=2 gives 4*5 =
      // 20; k=0 leaves the range empty and returns 1.
      def numPerm(n: Int, k:Int): Long = {
        if (k>n)
          ???
        var res:Long = 1
        for (i <- (n-k +1) to n)
          res *= i
        res
      }

      def binomialCoef(n: Int, k: Int): Long = ???

      def factorial(n: Int): Long = ???

      mp
  }
}

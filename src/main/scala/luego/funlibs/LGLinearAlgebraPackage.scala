/*
 * Provides vector and matrix helpers on Double arrays and exposes five of them (reverse,
 * scaleVector, dotProduct, crossProduct, scaleMatrix) through the "luego.linalg" package. Each
 * registration pairs a name, a declared Luego function type and a typed Scala lambda cast to the
 * package's Fun1 or Fun2 shape. The helpers return new arrays and leave their inputs unchanged.
 */
package luego.funlibs

import luego.types.*

object LGLinearAlgebraPackage:
  private def scaleMatrix(f: Double, m: Array[Array[Double]]): Array[Array[Double]] =
    // Shape comes from the row count and the first row's length, so rows are expected to be
    // equally long; an empty matrix fails at m(0).
    val result = Array.ofDim[Double](m.length, m(0).length)
    for(i <- 0 until m.length; j <- 0 until m(0).length)
      result(i)(j) = f*m(i)(j)
    result

  def scaleVector(f: Double, v: Array[Double]): Array[Double] = {
    val result = new Array[Double](v.length)
    for (i <- 0 until v.length) {
      result(i)=f*v(i)
    }
    result
  }

  def dotProduct(a: Array[Double], b: Array[Double]): Double = {
    // Empty vectors of equal length give 0.0; e.g. [1,2,3]·[4,5,6] = 4+10+18 = 32.
    if (a.length == b.length) {
      var result = 0.0
      for (i <- 0 until a.length) {
        result += a(i) * b(i)
      }
      result
    } else {
      throw new UnsupportedOperationException("dotProduct only works with vectors that have the same size")
    }
  }

  // works only with vectors of three elements
  def crossProduct(a: Array[Double], b: Array[Double]): Array[Double] = {
    if (a.length == 3 && b.length == 3) {
      // Example: (1,0,0) x (0,1,0) gives (0*0-0*1, -1*0+0*0, 1*1-0*0) = (0,0,1).
      Array(
        a(1) * b(2) - a(2) * b(1),
        -a(0) * b(2) + a(2) * b(0),
        a(0) * b(1) - a(1) * b(0))
    } else {
      throw new UnsupportedOperationException("crossProduct only works with vectors of 3 elements")
    }
  }

  /** Transposes a matrix */
  def transposeMatrix(m:Array[Array[Double]]):Array[Array[Double]] = {
    // A 2x3 input yields a 3x2 result, with each entry (i,j) moved to (j,i).
    val trans = Array.ofDim[Double](m(0).length, m.length)
    for(i <- 0 until m.length; j <- 0 until m(0).length){
      trans(j)(i) = m(i)(j)
    }
    trans
  }

  /** Multiplies two matrices */
  def matrixMult(A:Array[Array[Double]], B:Array[Array[Double]]):Array[Array[Double]]={
    val n = A(0).length
    val p = B.length
    // Columns of A must equal rows of B; e.g. 2x3 times 3x4 passes and gives a 2x4 product.
    if (n!=p) throw new UnsupportedOperationException("mmult.NumColumnsOfADoesNotMatchNumRowsOfB")

    val product = Array.ofDim[Double](A.length, B(0).length)
    for(i <- 0 until A.length; j <- 0 until B(0).length) {
      var sum = 0.0
      // B.length equals A's column count once the check passes, so each sum runs over the shared
      // dimension.
      for(k <- 0 until B.length)
          sum+= A(i)(k)*B(k)(j)
      product(i)(j) = sum
    }
    product
  }

  val linearAlgPack={
    val mp=LuegoPackage("luego.linalg", List())
    // Each lambda's parameter types must match the runtime values the caller passes, because the
    // cast only reshapes the function to the package's generic signature.
    mp.registerFunction(
      LGFunctionDef1(
        mp,
        "reverse",
        FunctionType(List(SeqType(DoubleType)), SeqType(DoubleType)),
        ((vector: Array[Double]) => vector.reverse).asInstanceOf[LGFunctionDef.Fun1]
      ),
      "Reversing a vector"
    )
    // Scalar comes first, matching the declared argument order (DoubleType, then the sequence).
    mp.registerFunction(
      LGFunctionDef2(
        mp,
        "scaleVector",
        FunctionType(List(DoubleType, SeqType(DoubleType)), SeqType(DoubleType)),
        ((f: Double, vector: Array[Double]) => scaleVector(f, vector)).asInstanceOf[LGFunctionDef.Fun2]
      ),
      "Scaling a vector v by a factor f"
    )
    mp.registerFunction(
      LGFunctionDef2(
        mp,
        "dotProduct",
        FunctionType(List(SeqType(DoubleType), SeqType(DoubleType)), DoubleType),
        ((a: Array[Double], b: Array[Double]) => dotProduct(a, b)).asInstanceOf[LGFunctionDef.Fun2]
      ),
      "Dot product of two vectors"
    )
    // Argument vectors of any length other than 3 make this throw UnsupportedOperationException.
    mp.registerFunction(
      LGFunctionDef2(
        mp,
        "crossProduct",
        FunctionType(List(SeqType(DoubleType), SeqType(DoubleType)), SeqType(DoubleType)),
        ((a: Array[Double], b: Array[Double]) => crossProduct(a, b)).asInstanceOf[LGFunctionDef.Fun2]
      ),
      "Cross product of two vectors of dimension 3"
    )
    // Matrix values arrive as nested arrays, mirroring the nested SeqType in the declared type.
    mp.registerFunction(
      LGFunctionDef2(
        mp,
        "scaleMatrix",
        FunctionType(List(DoubleType, SeqType(SeqType(DoubleType))), SeqType(SeqType(DoubleType))),
        ((f: Double, m: Array[Array[Double]]) => scaleMatrix(f, m)).asInstanceOf[LGFunctionDef.Fun2]
      ),
      "Scaling a matrix m by a factor f"
    )

    mp
  }

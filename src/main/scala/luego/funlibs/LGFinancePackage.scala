package luego.funlibs

import luego.types._
import spire.math._
import spire.implicits._

object LGFinancePackage {

  val finPack = {
    val fc = new LuegoPackage("luego.finance", Nil)

    val npvType = FunctionType(List(DoubleType, SeqType(DoubleType)), DoubleType)

    fc.registerFunction(LGFunctionDef2(fc, "npv", npvType, (npv _).asInstanceOf[LGFunctionDef.Fun2]),
      doc = "Calculates the Net Present Value of a principal amount\n     * given the discount rate and a sequence of cash flows\n     * (supplied as an array). If the amounts are income the value should\n     * be positive, else if they are payments and not income, the\n     * value should be negative.\n     * @param r rate\n     * @param cfs cashflow amounts")

    val mortgageType = FunctionType(List(DoubleType, DoubleType, IntType), DoubleType)

    fc.registerFunction(LGFunctionDef3(fc, "mortgageMonthlyPayment", mortgageType, (mortgageMonthlyPayment _).asInstanceOf[LGFunctionDef.Fun3]))
    fc.registerFunction(LGFunctionDef3(fc, "mortgageMonthlyPaymentBD", FunctionType(List(BigDecimalType, BigDecimalType, IntType), BigDecimalType), (mortgageMonthlyPaymentBD _).asInstanceOf[LGFunctionDef.Fun3]))

    val cumulativeType = FunctionType(List(NESeqType(TupleType(DoubleType, DoubleType))), FunctionType(List(DoubleType), DoubleType))

    fc.registerFunction(LGFunctionDef1(fc, "cumulativeRateBands", cumulativeType, (cumulativeRateBands _).asInstanceOf[LGFunctionDef.Fun1]),
      doc = "Given a list of rate bands (represented as a list of pair of doubles), this function returns a function: Double => Double, that given a monetary amount applies the cumulative rates.")

    val positiveType = FunctionType(List(NESeqType(TupleType(DoubleType, DoubleType))), FunctionType(List(DoubleType), DoubleType))

    fc.registerFunction(LGFunctionDef1(fc, "positivePiecewiseConstant", positiveType, (positivePiecewiseConstant _).asInstanceOf[LGFunctionDef.Fun1]),
      doc = "Given a list of intervals with an associated constant value (represented as a list of pair of doubles), this function returns a function: Double => Double, that given a numeric amount returns the constant value for the corresponding interval.")

    /**
      * Returns the future value of an investment, given the periodic interest rate,
      * the number of periods, the payment made each period (a negative number) and the
      * present value of future payments (a negative number)
      */
    fc.registerFunction(LGFunctionDef4(fc, "futureValueAtEnd", FunctionType(List(DoubleType, IntType, DoubleType, DoubleType), DoubleType),
      ((r: Double, nper: Int, c: Double, pv: Double) => fv(r, nper, c, pv)).asInstanceOf[LGFunctionDef.Fun4]),
      doc = "Returns the future value of an investment, given the periodic interest rate, the number of periods, the payment made each period (a negative number) and the present value of future payments (a negative number)")

    val varGrowthType = FunctionType(List(DoubleType, SeqType(DoubleType)), NESeqType(DoubleType))

    // The declared result is a non-empty sequence, so an empty rates array is rejected before
    // projecting.
    fc.registerFunction(LGFunctionDef2(fc, "projectVarRateGrowth", varGrowthType, ((v0: Double, rates: Array[Double]) => {
      if (rates.length == 0)
        throw new UnsupportedOperationException("projectVarRateGrowth takes a non empty array of rates as input")
      else projectVarRateGrowth(v0, rates)
      }).asInstanceOf[LGFunctionDef.Fun2]),
      doc = "Projects initial value v0 at a variable growth rate")

    val fixedGrowthType = FunctionType(List(DoubleType, DoubleType, IntType), NESeqType(DoubleType))

    fc.registerFunction(LGFunctionDef3(fc, "projectFixedRateGrowth", fixedGrowthType, ((v0: Double, r: Double, numPeriods: Int) => {
      // The declared result is a non-empty sequence, and numPeriods <= 0 would produce an empty
      // array, so it is rejected.
      if (numPeriods <= 0)
        throw new UnsupportedOperationException("projectFixedRateGrowth takes a strictly positive integer numPeriods as input")
      else projectFixedRateGrowth(v0, r, numPeriods)
      }).asInstanceOf[LGFunctionDef.Fun3]),
      doc = "Project initial value v0 at a fixed growth rate during numPeriods")

    fc
  }

  /**
    * Calculates the Net Present Value of a principal amount
    * given the discount rate and a sequence of cash flows
    * (supplied as an array). If the amounts are income the value should
    * be positive, else if they are payments and not income, the
    * value should be negative.
    * @param r rate
    * @param cfs cashflow amounts
    */
  def npv(r: Double, cfs: Array[Double]): Double = {
    var sum = 0.0
    val r1 = 1.0 + r
    var trate = r1
    // Discounting starts at one full period, so the first cash flow is not treated as time zero.
    // For example, r = 0.1 and cfs = [110] gives 100. An empty array gives 0.
    cfs.foreach(x => {
      sum += x / trate
      trate *= r1
    })
    sum
  }

  def mortgageMonthlyPayment(principal: Double, yearlyRate: Double, termInYears: Int): Double = {
    val rate = yearlyRate / 12
    val term = termInYears * 12
    // For example, principal 100000, yearlyRate 0.06 and 30 years give rate 0.005, term 360 and a
    // payment of about 599.55. A zero rate spreads the principal evenly, as the formula divides by zero.
    if (rate == 0) principal / term else principal * rate / (1 - Math.pow(1 + rate, -term))
  }

  def mortgageMonthlyPaymentBD(principal: BigDecimal, yearlyRate: BigDecimal, termInYears: Int): BigDecimal = {
    val rate = yearlyRate / 12
    val term = termInYears * 12
    if (rate == 0) principal / term else principal * rate / (BigDecimal(1) - (rate + 1).pow(-term))
  }

  /**
    * Given a list of rate bands (represented as a list of pair of doubles), this function returns a function: Double => Double, that given a monetary amount applies the cumulative rates.
    */
  def cumulativeRateBands(tiers: List[(Double, Double)])(amount: Double): Double = {
    def calc(amount: Double, previousUpperBound: Double, rateBands: List[(Double, Double)]): Double = {
      // Bands must be sorted by ascending upper bound, and the last bound must be at least any
      // amount passed in; otherwise the tail runs out and this pattern throws a MatchError. For
      // example, with bands (10, 0), (50, 0.2), (Inf, 0.4), an amount of 60 gives 0*10 + 0.2*40 +
      // 0.4*10 = 12.
      val ((currentUpperBound, rate) :: tail) = rateBands
      if (amount <= currentUpperBound)
        rate * (amount - previousUpperBound)
      else {
        rate * (currentUpperBound - previousUpperBound) + calc(amount, currentUpperBound, tail)
      }
    }
    calc(amount, 0.0, tiers)
  }

  /**
    * Given a list of intervals with an associated constant value (represented as a list of pair of doubles), this function returns a function: Double => Double, that given a numeric amount returns the constant value for the corresponding interval.
    */
  def positivePiecewiseConstant(tiers: List[(Double, Double)])(amount: Double): Double = {
    // The first tier's value is the default when no interval matches. That covers amounts at or
    // below the first bound and amounts above the last bound. Each interval is open below and
    // closed above, so with tiers (10, 1), (20, 2), an amount of 15 or 20 gives 2.
    var result = tiers(0)._2
    for (i <- 1 until tiers.size)
      if (amount > tiers(i - 1)._1 && amount <= tiers(i)._1)
        result = tiers(i)._2
    result
  }

  /**
    * Calculate the payment against loan principal plus interest.
    * @param r rate of interest (annual)
    * @param nper number of compounding payments
    * @param pv amount borrowed, present value of payments
    * @param fv future value remaining after final payment
    * @param  ptype when payments are due ('begin'=1 or 'end'=0)
    */
  def pmt(r: Double, nper: Int, pv: Double, fv: Double, ptype: Int): Double = {
    // The result has the opposite sign to pv + fv. For example, pmt(0.1, 1, 100) = -110. ptype 1
    // divides by (1 + r) because payments are made a period earlier. A zero rate spreads pv + fv
    // evenly, because the general formula divides by zero.
    if (r == 0.0) -(pv + fv) / nper
      else -r*(pv * Math.pow(1 + r, nper) + fv) / ((1 + r * ptype) * (Math.pow(1 + r, nper) - 1))
  }

  def pmt(r: Double, nper: Int, pv: Double, fv: Double): Double = pmt(r, nper, pv, fv, 0)

  def pmt(r: Double, nper: Int, pv: Double): Double = pmt(r, nper, pv, 0.0)

  /**
    * Calculate the interest portion  of a payment.
    * @param r rate of interest (annual)
    * @param per period for which to find interest
    * @param nper number of compounding payments
    * @param pv amount borrowed, present value of payments
    * @param futureValue future value remaining after final payment
    * @param  ptype when payments are due ('begin'=1 or 'end'=0)
    */
  def ipmt(r: Double, per: Int, nper: Int, pv: Double, futureValue: Double, ptype: Int): Double = {
    // Interest for period per is r times the balance after per - 1 periods. fv returns that
    // balance negated, so the interest keeps the payment's sign. For example, with r = 0.1, per =
    // 1, nper = 1 and pv = 100, this gives -10, and ppmt gives -110 - (-10) = -100.
    var result = fv(r, per - 1, pmt(r, nper, pv, futureValue, ptype), pv, ptype) * r
    // With payments due at the start of a period, the first payment is made at once and bears no
    // interest; a later period's interest is discounted back by one period.
    if (ptype == 1)
      result = if (per == 1) 0.0 else result / (1 + r)
    result
  }

  def ipmt(r: Double, per: Int, nper: Int, pv: Double, fv: Double): Double = ipmt(r, per, nper, pv, fv, 0)

  def ipmt(r: Double, per: Int, nper: Int, pv: Double): Double = ipmt(r, per, nper, pv, 0.0)

  /**
    * Calculate the payment against loan principal.
    * @param r rate of interest (annual)
    * @param per period for which to find interest
    * @param nper number of compounding payments
    * @param pv amount borrowed, present value of payments
    * @param fv future value remaining after final payment
    * @param  ptype when payments are due ('begin'=1 or 'end'=0)
    */
  def ppmt(r: Double, per: Int, nper: Int, pv: Double, fv: Double, ptype: Int): Double = {
    pmt(r, nper, pv, fv, ptype) - ipmt(r, per, nper, pv, fv, ptype)
  }

  def ppmt(r: Double, per: Int, nper: Int, pv: Double, fv: Double): Double = {
    pmt(r, nper, pv, fv) - ipmt(r, per, nper, pv, fv)
  }

  def ppmt(r: Double, per: Int, nper: Int, pv: Double): Double = {
    pmt(r, nper, pv) - ipmt(r, per, nper, pv)
  }

  /**
    * Calculate the future value of an investment.
    * Computes the future value given a fixed periodic interest rate,
    * payments and a present value.
    * @param r rate of interest (annual)
    * @param nper number of compounding payments
    * @param pmt periodic payment - second leg cashflows
    * @param pv amount borrowed, present value of payments
    * @param  ptype when payments are due ('begin'=1 or 'end'=0)
    */
  def fv(r: Double, nper: Int, pmt: Double, pv: Double, ptype: Int): Double = {
    // A zero rate takes the plain sum because the general formula divides by r.
    if (r == 0.0) -(pv + pmt * nper)
      else -(pv * Math.pow(1 + r, nper) + pmt * (1 + r * ptype) * (Math.pow(1 + r, nper) - 1) / r)
  }

  /**
   * These overloads default to payments at period end (ptype 0) and a zero future value.
   */
  def fv(r: Double, nper: Int, c: Double, pv: Double): Double = fv(r, nper, c, pv, 0)

  def netIncome(grossIncome: Double, expenses: Double, depreciationAndAmortization: Double, interestExpenses: Double, interestIncome: Double, tax: Double): Double = {
    val ebitda = grossIncome - expenses
    val ebit = ebitda - depreciationAndAmortization
    (ebit + (interestIncome - interestExpenses)) - tax
  }

  def pv(r:Double, n:Double, y:Double, f:Double, t: Boolean): Double =
    // A zero rate takes this branch because the general formula divides by r.
    if (r == 0.0) -1*(n*y + f)
    else ((1.0 - Math.pow(1.0+r, n))/r * (if (t) 1.0+r else 1.0) * y - f)/Math.pow(1.0+r, n)

  def projectVarRateGrowth(v0: Double, rates: Array[Double]): Array[Double] = {
    val builder = Array.newBuilder[Double]
    var v = v0
    // The output excludes v0 and has one entry per rate. For example, v0 = 100 and rates [0.1,
    // -0.5] give [110, 55].
    for (i <- 0 until rates.length) {
      v = v * (1.0 + rates(i))
      builder += v
    }
    builder.result()
  }

  def projectFixedRateGrowth(v0: Double, r: Double, numPeriods: Int): Array[Double] = {
    val builder = Array.newBuilder[Double]
    var v = v0
    for (i <- 0 until numPeriods) {
      v = v * (1.0 + r)
      builder += v
    }
    builder.result()
  }

}

package luego.funlibs

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** The library functions that scripts reach only through Scala callers, called directly. */
class FunLibsTest {

  @Test def financeAtPeriodStartAndAtZeroRate(): Unit = {
    // payments due at the start: the first one is made at once and bears no interest
    assertEquals(0.0, LGFinancePackage.ipmt(0.1, 1, 2, 100.0, 0.0, 1))
    assertEquals(LGFinancePackage.pmt(0.1, 2, 100.0, 0.0, 1), LGFinancePackage.ppmt(0.1, 1, 2, 100.0, 0.0, 1))
    // futureValueAtEnd at a zero rate: the plain sum, negated
    assertEquals(2200.0, LGFinancePackage.fv(0.0, 12, -100.0, -1000.0))
    assertEquals(List(100.0, BigDecimal(100)), List(LGFinancePackage.mortgageMonthlyPayment(1200.0, 0.0, 1),
      LGFinancePackage.mortgageMonthlyPaymentBD(BigDecimal(1200), BigDecimal(0), 1)))
  }

  @Test def nounsFromTheirTables(): Unit = {
    assertEquals("baux", LGGrammarPackage.frenchNoun("bail", "m", 2))
    assertEquals(List("actriz", "autores"), List(LGGrammarPackage.spanishNoun("actor", "f", 1), LGGrammarPackage.spanishNoun("autor", "m", 2)))
  }
}

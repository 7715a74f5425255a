/*
 * Turns one comma-separated string into a typed array, with one method per element type and each
 * result wrapped in Try. Any element that fails to parse makes the whole call a Failure rather
 * than skipping that element. Null or an empty string gives a successful empty array. The numeric
 * and boolean parsers trim each element, but the string and date parsers do not. The two shared
 * formatters fix the date and date-time layouts.
 */
package luego.utils

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import scala.util.Try

////////////////////////////////////////////////////////////////
///////////////////////////// Arrays ///////////////////////////
////////////////////////////////////////////////////////////////
object ArrayUtils {

    /**
     * Shared by stringToLocalDateArray; DateTimeFormatter is immutable and thread-safe, so one
     * instance can serve every call.
     */
    val localDateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    /**
     * Used by stringToLocalDateTimeArray; a bare date such as "2020-01-31" lacks the time part and
     * makes the whole result a Failure.
     */
    val localDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    def stringToStringArray(strVal: String) : Try[Array[String]] = {
        Try {
            // The same null-or-empty check opens every method here, so Success(empty) comes back
            // for both cases alike.
            if (strVal == null || strVal == "")
                Array[String]()
            else
                // Elements keep their spaces, and split drops trailing empty strings: "a, b,"
                // gives Array("a", " b").
                strVal.split(",")
        }
    }

    def stringToDoubleArray(strVal: String) : Try[Array[Double]] = {
        Try {
            if (strVal == null || strVal == "")
                Array[Double]()
            else
                // Trimming lets "1, 2.5" give Array(1.0, 2.5), but an empty middle element as in
                // "1,,2" throws, so the result is a Failure.
                strVal.split(",").map(s => s.trim.toDouble)
        }
    }

    def stringToIntArray(strVal: String) : Try[Array[Int]] = {
        Try {
            if (strVal == null || strVal == "")
                Array[Int]()
            else
                strVal.split(",").map(s => s.trim.toInt)
        }
    }

    def stringToBigIntArray(strVal: String) : Try[Array[BigInt]] = {
        Try {
            if (strVal == null || strVal == "")
                Array[BigInt]()
            else
                strVal.split(",").map(s => BigInt(s.trim))
        }
    }

    def stringToBigDecimalArray(strVal: String) : Try[Array[BigDecimal]] = {
        Try {
            if (strVal == null || strVal == "")
                Array[BigDecimal]()
            else
                strVal.split(",").map(s => BigDecimal(s.trim))
        }
    }

    def stringToLongArray(strVal: String) : Try[Array[Long]] = {
        Try {
            if (strVal == null || strVal == "")
                Array[Long]()
            else
                strVal.split(",").map(s => s.trim.toLong)
        }
    }

    def stringToBooleanArray(strVal: String) : Try[Array[Boolean]] = {
        Try {
            if (strVal == null || strVal == "")
                Array[Boolean]()
            else
                // toBoolean accepts only true or false in any case, so "yes" throws and yields a
                // Failure.
                strVal.split(",").map(s => s.trim.toBoolean)
        }
    }

    def stringToLocalDateArray(strVal: String) : Try[Array[LocalDate]] = {
        Try {
            if (strVal == null || strVal == "")
                Array[LocalDate]()
            else
                // Elements are not trimmed, so "2020-01-01, 2020-01-02" fails on the space before
                // the second date.
                strVal.split(",").map(s => LocalDate.parse(s, localDateFormatter))
        }
    }

    def stringToLocalDateTimeArray(strVal: String) : Try[Array[LocalDateTime]] = {
        Try {
            if (strVal == null || strVal == "")
                Array[LocalDateTime]()
            else
                strVal.split(",").map(s => LocalDateTime.parse(s, localDateTimeFormatter))
        }
    }
}

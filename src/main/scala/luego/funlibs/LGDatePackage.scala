/*
 * Builds the "luego.date" package of native date and datetime functions on top of java.time. One
 * LuegoPackage is created, and each function is wrapped in the LGFunctionDef of matching arity.
 * Each wrapper carries a declared FunctionType and is registered along with a help text. The
 * filled package then becomes the value of datePack. Arithmetic functions return new values
 * instead of changing their input, comparisons return Boolean, and the between functions return
 * Long counts.
 */
package luego.funlibs

import java.time.temporal.ChronoUnit
import java.time.{LocalDate, LocalDateTime}
import luego.types._

/**
 * Holds only the datePack value; as a val in an object, its block runs once, on first access to
 * LGDatePackage, and every later caller gets the same package instance.
 */
object LGDatePackage {

  // Native functions take untyped arguments, so the typed lambdas below are cast to the generic function shapes
  val datePack: LuegoPackage = {
    // Every function below is built with fc as its owner and added through fc.registerFunction,
    // which takes the help text as its second argument.
    val fc = new LuegoPackage("luego.date", Nil)

    // The lambda runs at each call, not at registration, so the clock is read per call and two
    // calls can return different days.
    fc.registerFunction(LGFunctionDef0(
      fc, "dateNow", FunctionType(Nil, LocalDateType), () => {
        java.time.LocalDate.now()
      }), "Obtains the current date from the system clock in the default time-zone. " +
      "Be aware that logic that depends on the system environment is not testable so consider receive the current date as an input parameter."
    )

    // Like dateNow, this reads the clock on every call; the result carries no zone, only the
    // wall-clock time of the JVM's default zone.
    fc.registerFunction(LGFunctionDef0(
      fc, "dateTimeNow", FunctionType(Nil, LocalDateTimeType), () => {
        java.time.LocalDateTime.now()
      }), "Obtains the current date-time from the system clock in the default time-zone. " +
      "Be aware that logic that depends on the system environment is not testable so consider receive the current date as an input parameter."
    )

    // The Int argument is widened to Long for java.time, and a negative count moves backwards. The
    // day rolls over when needed: 23:50 plus 15 minutes gives 00:05 of the next day.
    fc.registerFunction(LGFunctionDef2(
      fc, "plusMinutes", FunctionType(LocalDateTimeType :: IntType :: Nil, LocalDateTimeType), ((dateTime: LocalDateTime, num: Int) => {
        dateTime.plusMinutes(num.toLong)
      }).asInstanceOf[LGFunctionDef.Fun2]), "Returns a copy of the datetime with the specified number of minutes added"
    )

    fc.registerFunction(LGFunctionDef2(
      fc, "plusHours", FunctionType(LocalDateTimeType :: IntType :: Nil, LocalDateTimeType), ((dateTime: LocalDateTime, num: Int) => {
        dateTime.plusHours(num.toLong)
      }).asInstanceOf[LGFunctionDef.Fun2]), "Returns a copy of the datetime with the specified number of hours added"
    )

    // Date-only arithmetic keeps a LocalDate result and accepts negative counts, so plusDays(d,
    // -1) gives the same date as minusDays(d, 1).
    fc.registerFunction(LGFunctionDef2(
      fc, "plusDays", FunctionType(LocalDateType :: IntType :: Nil, LocalDateType), ((date: LocalDate, num: Int) => {
        date.plusDays(num.toLong)
      }).asInstanceOf[LGFunctionDef.Fun2]), "Returns a copy of the date with the specified number of days added"
    )

    fc.registerFunction(LGFunctionDef2(
      fc, "plusWeeks", FunctionType(LocalDateType :: IntType :: Nil, LocalDateType), ((date: LocalDate, num: Int) => {
        date.plusWeeks(num.toLong)
      }).asInstanceOf[LGFunctionDef.Fun2]), "Returns a copy of the date with the specified number of weeks added"
    )

    // Month and year arithmetic clamps to the last valid day: the 31st plus 1 month lands on the
    // 30th of a 30-day month, and the 29th of February plus 1 year lands on the 28th.
    fc.registerFunction(LGFunctionDef2(
      fc, "plusMonths", FunctionType(LocalDateType :: IntType :: Nil, LocalDateType), ((date: LocalDate, num: Int) => {
        date.plusMonths(num.toLong)
      }).asInstanceOf[LGFunctionDef.Fun2]), "Returns a copy of the date with the specified number of months added"
    )

    fc.registerFunction(LGFunctionDef2(
      fc, "plusYears", FunctionType(LocalDateType :: IntType :: Nil, LocalDateType), ((date: LocalDate, num: Int) => {
        date.plusYears(num.toLong)
      }).asInstanceOf[LGFunctionDef.Fun2]), "Returns a copy of the date with the specified number of years added"
    )

    // The minus functions mirror the plus ones with the same argument types; minusMonths and
    // minusYears clamp the day of month in the same way.
    fc.registerFunction(LGFunctionDef2(
      fc, "minusDays", FunctionType(LocalDateType :: IntType :: Nil, LocalDateType), ((date: LocalDate, num: Int) => {
        date.minusDays(num.toLong)
      }).asInstanceOf[LGFunctionDef.Fun2]), "Returns a copy of the date with the specified number of days subtracted"
    )

    fc.registerFunction(LGFunctionDef2(
      fc, "minusWeeks", FunctionType(LocalDateType :: IntType :: Nil, LocalDateType), ((date: LocalDate, num: Int) => {
        date.minusWeeks(num.toLong)
      }).asInstanceOf[LGFunctionDef.Fun2]), "Returns a copy of the date with the specified number of weeks subtracted"
    )

    fc.registerFunction(LGFunctionDef2(
      fc, "minusMonths", FunctionType(LocalDateType :: IntType :: Nil, LocalDateType), ((date: LocalDate, num: Int) => {
        date.minusMonths(num.toLong)
      }).asInstanceOf[LGFunctionDef.Fun2]), "Returns a copy of the date with the specified number of months subtracted"
    )

    fc.registerFunction(LGFunctionDef2(
      fc, "minusYears", FunctionType(LocalDateType :: IntType :: Nil, LocalDateType), ((date: LocalDate, num: Int) => {
        date.minusYears(num.toLong)
      }).asInstanceOf[LGFunctionDef.Fun2]), "Returns a copy of the date with the specified number of years subtracted"
    )

    fc.registerFunction(LGFunctionDef2(
      fc, "isBefore", FunctionType(LocalDateType :: LocalDateType :: Nil, BooleanType), ((date1: LocalDate, date2: LocalDate) => {
        date1.isBefore(date2)
      }).asInstanceOf[LGFunctionDef.Fun2]), "Determines if the 1st date is before the 2nd date (stricly before)"
    )

    // Written as isBefore or equals, which for LocalDate gives the same result as not isAfter; two
    // equal dates yield true here but false from isBefore.
    fc.registerFunction(LGFunctionDef2(
      fc, "isBeforeOrEqual", FunctionType(LocalDateType :: LocalDateType :: Nil, BooleanType), ((date1: LocalDate, date2: LocalDate) => {
        date1.isBefore(date2) || date1.equals(date2)
      }).asInstanceOf[LGFunctionDef.Fun2]), "Determines if the 1st date is before or equal to the 2nd date"
    )

    fc.registerFunction(LGFunctionDef2(
      fc, "isAfter", FunctionType(LocalDateType :: LocalDateType :: Nil, BooleanType), ((date1: LocalDate, date2: LocalDate) => {
        date1.isAfter(date2)
      }).asInstanceOf[LGFunctionDef.Fun2]), "Determines if the 1st date is after the 2nd date (strictly after)"
    )

    // Same pattern as isBeforeOrEqual: equal dates yield true, while isAfter alone would return
    // false for them.
    fc.registerFunction(LGFunctionDef2(
      fc, "isAfterOrEqual", FunctionType(LocalDateType :: LocalDateType :: Nil, BooleanType), ((date1: LocalDate, date2: LocalDate) => {
        date1.isAfter(date2) || date1.equals(date2)
      }).asInstanceOf[LGFunctionDef.Fun2]), "Determines if the 1st date is after or equal to the 2nd date"
    )

    // ChronoUnit.between counts only complete units and truncates toward zero, so dates 364 days
    // apart give 0 years, and swapping the arguments flips the sign. The Long result matches the
    // declared LongType.
    fc.registerFunction(LGFunctionDef2(
      fc, "yearsBetween", FunctionType(LocalDateType :: LocalDateType :: Nil, LongType),
      ((startDate: LocalDate, endDate: LocalDate) => ChronoUnit.YEARS.between(startDate, endDate)).asInstanceOf[LGFunctionDef.Fun2]
    ), "Returns the number of years between a start date and an end date. " +
      "The result is positive when the start date is before the end date."
    )

    // Only complete months count: from the 31st of one month to the 30th of the next gives 0,
    // because the end day has not reached the start day.
    fc.registerFunction(LGFunctionDef2(
      fc, "monthsBetween", FunctionType(LocalDateType :: LocalDateType :: Nil, LongType),
      ((startDate: LocalDate, endDate: LocalDate) => ChronoUnit.MONTHS.between(startDate, endDate)).asInstanceOf[LGFunctionDef.Fun2]
    ), "Returns the number of months between a start date and an end date. " +
      "The result is positive when the start date is before the end date."
    )

    // Weeks are whole blocks of 7 days, truncated, so dates 13 days apart give 1.
    fc.registerFunction(LGFunctionDef2(
      fc, "weeksBetween", FunctionType(LocalDateType :: LocalDateType :: Nil, LongType),
      ((startDate: LocalDate, endDate: LocalDate) => ChronoUnit.WEEKS.between(startDate, endDate)).asInstanceOf[LGFunctionDef.Fun2]
    ), "Returns the number of weeks between a start date and an end date. " +
      "The result is positive when the start date is before the end date."
    )

    // The end date is exclusive: from one day to the next gives 1, and the same date twice gives
    // 0.
    fc.registerFunction(LGFunctionDef2(
      fc, "daysBetween", FunctionType(LocalDateType :: LocalDateType :: Nil, LongType),
      ((startDate: LocalDate, endDate: LocalDate) => ChronoUnit.DAYS.between(startDate, endDate)).asInstanceOf[LGFunctionDef.Fun2]
    ), "Returns the number of days between a start date and an end date. " +
      "The result is positive when the start date is before the end date."
    )

    // LocalDateTime has no time zone, so no daylight-saving shift is counted; partial units are
    // dropped, so 90 minutes apart gives 1 hour.
    fc.registerFunction(LGFunctionDef2(
      fc, "hoursBetween", FunctionType(LocalDateTimeType :: LocalDateTimeType :: Nil, LongType),
      ((startDT: LocalDateTime, endDT: LocalDateTime) => ChronoUnit.HOURS.between(startDT, endDT)).asInstanceOf[LGFunctionDef.Fun2]
    ), "Returns the number of hours between a start datetime and an end datetime. " +
      "The result is positive when the start datetime is before the end datetime."
    )

    fc.registerFunction(LGFunctionDef2(
      fc, "minutesBetween", FunctionType(LocalDateTimeType :: LocalDateTimeType :: Nil, LongType),
      ((startDT: LocalDateTime, endDT: LocalDateTime) => ChronoUnit.MINUTES.between(startDT, endDT)).asInstanceOf[LGFunctionDef.Fun2]
    ), "Returns the number of minutes between a start datetime and an end datetime. " +
      "The result is positive when the start datetime is before the end datetime."
    )

    // Fractions of a second are included in the comparison, so a gap just under one second gives
    // 0.
    fc.registerFunction(LGFunctionDef2(
      fc, "secondsBetween", FunctionType(LocalDateTimeType :: LocalDateTimeType :: Nil, LongType),
      ((startDT: LocalDateTime, endDT: LocalDateTime) => ChronoUnit.SECONDS.between(startDT, endDT)).asInstanceOf[LGFunctionDef.Fun2]
    ), "Returns the number of seconds between a start datetime and an end datetime. " +
      "The result is positive when the start datetime is before the end datetime."
    )

    // Drops the time of day entirely; together with atTime, this lets a datetime be rebuilt on the
    // same day at another time.
    fc.registerFunction(LGFunctionDef1(
      fc, "toDate", FunctionType(LocalDateTimeType :: Nil, LocalDateType),
      ((dt: LocalDateTime) => dt.toLocalDate).asInstanceOf[LGFunctionDef.Fun1]
    ), "Extract a date from a datetime"
    )

    // Hour must be 0 to 23 and minute and second 0 to 59, or java.time throws DateTimeException
    // (hour 24 fails, for example). The nanoseconds of the result are 0.
    fc.registerFunction(LGFunctionDef4(
      fc, "atTime", FunctionType(LocalDateType :: IntType :: IntType :: IntType :: Nil, LocalDateTimeType),
      ((d: LocalDate, h: Int, m: Int, s: Int) => d.atTime(h, m, s)).asInstanceOf[LGFunctionDef.Fun4]
    ), "Combines a date with hour, minutes and seconds to create a datetime"
    )

    // Returning fc makes the fully registered package the value of datePack, so all the
    // registrations above have run before any caller can see it.
    fc
  }

}

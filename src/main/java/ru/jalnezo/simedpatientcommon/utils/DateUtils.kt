/*
 * Converts, validates and compares dates held as strings, java.util.Date values and epoch seconds,
 * using SimpleDateFormat with Locale.US and the default time zone. getDateDay strips the time of
 * day, and getCurrentDate builds on it, so validateDate's future check and the no-argument
 * getFirstDayOfWeek both work from local midnight. validateDate, reformatDate, fromString and
 * fromDateTime catch parse errors and return null, an empty string or the current moment instead
 * of throwing, depending on the method.
 */
package ru.jalnezo.simedpatientcommon.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper

class DateUtils {
    companion object {

        /**
         * Проверяет строку даты.
         * @param date дата в формате ddMMyyyy
         * @param outputFormat формат выхода
         * @param allowFuture разрешить будущие даты
         * @return дату в выходном формате при правильной дате и null если неправильная дата
         */
        fun validateDate(
            date: String,
            outputFormat: String = "dd.MM.yyyy",
            allowFuture: Boolean = true
        ): String? {
            // Input must be ddMMyyyy with no separators, so anything other than eight characters
            // is rejected at once; non-digits are caught by toIntOrNull below.
            if (date.length != 8) {
                return null
            }

            val year = date.substring(4).toIntOrNull()
            val day = date.substring(0, 2).toIntOrNull()
            val month = date.substring(2, 4).toIntOrNull()
            // Years before 1900 are always rejected; a later calendar year is rejected only when
            // allowFuture is false, and a future day within the current year is caught by the
            // comparison after parsing.
            if (year == null || year < 1900 || (year > Calendar.getInstance()
                    .get(Calendar.YEAR) && !allowFuture)
            ) {
                return null
            }
            if (month == null || month > 12 || month < 1) {
                return null
            }
            // These range checks are coarse: day 31 passes for every month, and the strict parse
            // below rejects days the month lacks, such as 30 in month 02.
            if (day == null || day < 1 || day > 31) {
                return null
            }
            return try {
                val f = SimpleDateFormat("ddMMyyyy", Locale.US)
                // Non-lenient parsing makes SimpleDateFormat throw instead of rolling an
                // overflowing day into the next month, and the catch turns that into null.
                f.isLenient = false
                val d = f.parse(date)
                // getCurrentDate is today's midnight, so a date equal to today is never treated as
                // future.
                if (d == null || (d.compareTo(getCurrentDate()) > 0 && !allowFuture)) {
                    null
                } else {
                    val of = SimpleDateFormat(outputFormat, Locale.US)
                    of.format(d)
                }
            } catch (e: Exception) {
                null
            }

        }

        /**
         * Formatting to yyyy-MM-dd and parsing back drops hours, minutes, seconds and
         * milliseconds, giving local midnight of the same day.
         */
        fun getDateDay(date: Date): Date {
            val df = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            return df.parse(df.format(date))!!
        }

        fun getCurrentDate(): Date {
            return getDateDay(Calendar.getInstance().getTime())
        }

        fun getCurrentDateString(): String {
            return toString(getCurrentDate())
        }

        /**
         * timestampSecs is in seconds while Date.time takes milliseconds, so 1700 seconds becomes
         * 1700000 ms.
         */
        fun fromTimestamp(timestampSecs: Long, format: String = "dd.MM.yyyy"): String {
            val formatter = SimpleDateFormat(format, Locale.US)
            val date = Date()
            date.time = timestampSecs * 1000
            return formatter.format(date)
        }

        fun toString(date: Date, format: String = "yyyy-MM-dd"): String {
            val df = SimpleDateFormat(format, Locale.US)
            return df.format(date)
        }

        /**
         * Any parse failure, including a null result, returns the current moment instead of
         * throwing.
         */
        fun fromString(date: String): Date {
            val f = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            return try {
                f.parse(date)!!
            } catch (e: Exception) {
                Date()
            }
        }

        /**
         * A time that fails to parse as HH:mm leaves t null, so hour and minute fall back to 0; a
         * date that fails to parse returns the current moment.
         */
        fun fromDateTime(date: String, time: String): Date {
            val df = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val tf = SimpleDateFormat("HH:mm", Locale.US)
            var t: Date? = null
            try {
                t = tf.parse(time)
            } catch (_: Exception) {
            }
            return try {
                val d = df.parse(date)!!
                val c = Calendar.getInstance()
                c.time = d
                c.set(Calendar.ZONE_OFFSET, c.get(Calendar.ZONE_OFFSET))
                c.set(Calendar.HOUR, t?.hours ?: 0)
                c.set(Calendar.MINUTE, t?.minutes ?: 0)
                c.time
            } catch (e: Exception) {
                Date()
            }
        }

        /**
         * Moves to Monday of the calendar's week for the given date and zeroes the time fields,
         * giving midnight at the start of that Monday.
         */
        fun getFirstDayOfWeek(date: Date): Date {
            val calendar = Calendar.getInstance()
            calendar.setTime(date)
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            return calendar.time
        }

        fun getFirstDayOfWeek(): Date {
            return getFirstDayOfWeek(getCurrentDate())
        }

        fun reformatDate(
            date: String,
            inputFormat: String = "yyyy-MM-dd",
            outputFormat: String = "dd.MM.yyyy"
        ): String {
            // A null parse result or any exception yields an empty string, so malformed input
            // never reaches the caller as an error.
            return try {
                val it: Date = SimpleDateFormat(inputFormat, Locale.US).parse(date) ?: return ""
                SimpleDateFormat(outputFormat, Locale.US).format(it) ?: ""
            } catch (e: Exception) {
                ""
            }
        }

        /**
         * Same as calling the three-argument version with its default formats.
         */
        fun reformatDate(date: String): String {
            return reformatDate(
                date,
                "yyyy-MM-dd",
                "dd.MM.yyyy"
            )
        }

        /**
         * Integer division truncates toward zero, so 119 minutes give 1 hour and -59 give 0.
         */
        fun hoursToDate(dateTime: String): Long {
            return minutesToDate(dateTime) / 60
        }

        /**
         * Parses dateTime with DateTimeHelper.Parce and returns its differenceInMinutes against a
         * newly created DateTimeHelper; the sign follows that class.
         */
        fun minutesToDate(dateTime: String): Long {
            var dth = DateTimeHelper()
            dth.Parce(dateTime)
            return dth.differenceInMinutes(DateTimeHelper())
        }

        /**
         * Counts whole years: the year difference drops by one when the current month is earlier
         * than the birth month, or is the same month with an earlier day, so y=24, m=0, d=-1 gives
         * 23; a year difference of zero or less yields 0.
         */
        fun getAge(birthdate: Date): Int {
            var bd = Calendar.getInstance()
            bd.time = birthdate
            var cd = Calendar.getInstance()
            var d = cd.get(Calendar.DAY_OF_MONTH) - bd.get(Calendar.DAY_OF_MONTH)
            var m = cd.get(Calendar.MONTH) - bd.get(Calendar.MONTH)
            var y = cd.get(Calendar.YEAR) - bd.get(Calendar.YEAR)
            return if (y <= 0) {
                0
            } else {
                if (m < 0 || (m == 0 && d < 0)) {
                    y - 1
                } else {
                    y
                }
            }
        }

    }
}

/*
 * Wraps a mutable Calendar and provides parsing, date arithmetic and Russian-language formatting
 * around it. The setters and Parce change the wrapped calendar in place, while addDays, addMinutes
 * and addSeconds work on a clone and return a new helper, leaving this one unchanged. The
 * formatting methods read fields from that calendar, and most of them first replace a null
 * calendar with the current time. Parce chooses a SimpleDateFormat pattern from the shape of the
 * input string and stores that pattern in the public format field.
 */
package ru.jalnezo.simedpatientcommon.core.helpers;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import ru.jalnezo.simedpatientcommon.SLogger;

public class DateTimeHelper {

    /**
     * Public and replaceable through setCalendar or setDate, so it can be a Calendar the caller
     * still holds and changes.
     */
    public Calendar calendar = GregorianCalendar.getInstance();
    public SimpleDateFormat format = new SimpleDateFormat();

    public DateTimeHelper setTime(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute, int second) {
        calendar = GregorianCalendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth, hourOfDay, minute, second);
        return this;
    }

    public DateTimeHelper setTime(Date date) {
        calendar = GregorianCalendar.getInstance();
        calendar.setTime(date);
        return this;
    }


    public DateTimeHelper setDate(Calendar calendar)
    {
        this.calendar = GregorianCalendar.getInstance();
        // Stores the caller's Calendar itself, not a copy, so later changes made by either side
        // are seen by both.
        this.calendar = calendar;

        return this;
    }

    public DateTimeHelper setDateTimeNow() {
        calendar = GregorianCalendar.getInstance();
        return this;
    }

    public DateTimeHelper setDateTimeNowWithoutTimeZone() {
        calendar = new GregorianCalendar();
        // The zone comes from TimeZone.getTimeZone on the given ID string; for an ID it does not
        // recognise, that lookup yields GMT.
        calendar = Calendar.getInstance(TimeZone.getTimeZone("Исландия"));
        return this;
    }

    /**
     * сравнение даты
     *
     * @return 1 - this больше, -1 -this меньше, 0 - равны
     */
    public int CompareDate(DateTimeHelper datetime) {

        // after and before compare millisecond instants, so the same moment held in two different
        // time zones returns 0.
        if
                (this.calendar.after(datetime.calendar))
            return 1;
        else if (this.calendar.before(datetime.calendar))
            return -1;
        else
            return 0;
    }

    public DateTimeHelper addDays(int count)
    {
        DateTimeHelper dth = new DateTimeHelper();
        // Working on a clone keeps this helper unchanged. The three-argument set touches only
        // year, month and day, so the time of day comes from the clone.
        Calendar calendar = (Calendar) this.calendar.clone();

        calendar.set(this.calendar.get(Calendar.YEAR),
                this.calendar.get(Calendar.MONTH),
                this.calendar.get(Calendar.DATE));

        // add carries over into month and year, so January 31 plus 1 gives February 1, and a
        // negative count moves backward.
        calendar.add(Calendar.DATE, count);

        dth.setCalendar(calendar);

        return dth;
    }

    public DateTimeHelper addMinutes(int count)
    {
        DateTimeHelper dth = new DateTimeHelper();
        Calendar calendar = (Calendar) this.calendar.clone();

        calendar.set(this.calendar.get(Calendar.YEAR),
                this.calendar.get(Calendar.MONTH),
                this.calendar.get(Calendar.DATE));

        // Minutes roll over into hours and days: 23:50 plus 15 gives 00:05 on the next day.
        calendar.add(Calendar.MINUTE, count);

        dth.setCalendar(calendar);

        return dth;
    }

    public DateTimeHelper addSeconds(int count)
    {
        DateTimeHelper dth = new DateTimeHelper();
        Calendar calendar = (Calendar) this.calendar.clone();

        calendar.set(this.calendar.get(Calendar.YEAR),
                this.calendar.get(Calendar.MONTH),
                this.calendar.get(Calendar.DATE));

        calendar.add(Calendar.SECOND, count);

        dth.setCalendar(calendar);

        return dth;
    }

    @Override
    public String toString() {
        if (calendar == null) {
            calendar = new GregorianCalendar();
        }
        // Only the month is zero-padded, so 5 March 2016 at 09:07:03 prints as "2016-03-5 9:7:3".
        return String.format("%d-%s-%d %d:%d:%d",
                calendar.get(Calendar.YEAR),
                getMonthInt(calendar.get(Calendar.MONTH)),
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
    }

    public String getDateTime() {
        return getShortDottedDate() + " " + getTime();
    }

    public String getDateTimeLong() {
        if (calendar == null) {
            calendar = new GregorianCalendar();
        }
        // Gives a genitive month name and a two-digit day, for example "05 марта 2016 г. 09:07".
        String result = getDateInt(calendar.get(Calendar.DAY_OF_MONTH)) + " " + getMonthName(calendar.get(Calendar.MONTH)) + " " + calendar.get(Calendar.YEAR) + " г. " + getTime();
        return result;
    }

    public String getShortDate() {
        String result = "";
        if (calendar == null) {
            calendar = new GregorianCalendar();
        }
        result = result +
                getDateInt(calendar.get(Calendar.DAY_OF_MONTH)) + "-" +
                getMonthInt(calendar.get(Calendar.MONTH)) + "-" +
                calendar.get(Calendar.YEAR);
        return result;
    }

    public String getShortDottedDate() {
        String result = "";
        if (calendar == null) {
            calendar = new GregorianCalendar();
        }
        result = result +
                getDateInt(calendar.get(Calendar.DAY_OF_MONTH)) + "." +
                getMonthInt(calendar.get(Calendar.MONTH)) + "." +
                calendar.get(Calendar.YEAR);
        return result;
    }

    public String getWeeklyDate() {
        String result = "";
        if (calendar == null) {
            calendar = new GregorianCalendar();
        }
        result = result +
                getWeekString(calendar.get(Calendar.DAY_OF_WEEK)) + ", " +
                getDateInt(calendar.get(Calendar.DAY_OF_MONTH)) + "-" +
                getMonthString(calendar.get(Calendar.MONTH));
        return result;
    }


    /**
     * Unlike the other formatters it does not replace a null calendar, and it shows hours and
     * minutes only.
     */
    public String getTime()
    {
        String result =
                addInsignificantZero(calendar.get(Calendar.HOUR_OF_DAY)) + ":" +
                addInsignificantZero(calendar.get(Calendar.MINUTE));

        return result;
    }

    public Date toDate() {
        return calendar.getTime();
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    private String addInsignificantZero(int value) {
        // Pads only 0 to 9, so 7 becomes "07"; negative values and values of 10 or more are shown
        // unchanged.
        return (value < 10 && value >= 0 ? "0" : "") + value;
    }

    public void Parce(String str)
    {
        // Null or empty input only logs and returns, leaving the calendar as it was.
        if (TextUtils.isEmpty(str)) {
            SLogger.e("DateTime", "Невозможно распарсить дату. Отсутствуют данные");
            return;
        }

        try {
            format = getDateFormat(str);
            // Exactly one colon means the seconds are missing, so they are added to fit the
            // HH:mm:ss pattern. A "T" form with an offset such as "+03:00" has more colons and is
            // left as it is.
            if (str.split(":").length == 2) {
                str += ":00"; // меняем формат для парсинга даты из формата: 21-09-2016 12:00
            }

            // DateFormat.parse need not consume the whole string, so trailing text after the
            // pattern is ignored. The fields are read in the formatter's default time zone.
            Date parceDate = format.parse(str);

            if (calendar == null) {
                calendar = new GregorianCalendar();
            }

            if (parceDate != null)
                calendar.setTimeInMillis(parceDate.getTime());

        } catch (ParseException e) {
            // A ParseException is only printed, so the calendar keeps its previous value and the
            // caller gets no signal.
            e.printStackTrace();
        }
    }

    public DateTimeHelper SetDefaultTimeZone() {
        // Changes the zone but keeps the instant, so fields such as the hour are recomputed for
        // the device zone.
        calendar.setTimeZone(TimeZone.getDefault());
        return this;
    }

    private SimpleDateFormat getDateFormat(String str) {
        if (str == null)
            return new SimpleDateFormat("dd-MM-yyyy");

        SimpleDateFormat _format;
        String[] split = str.split("-");
        // A four-character first dash-separated segment means year first: "2016-09-21 12:00:00"
        // gives "yyyy-MM-dd HH:mm:ss", while "21-09-2016" gives "dd-MM-yyyy".
        if (split.length > 0 && split[0].length() == 4) {
            if (str.contains("T")) {
                _format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            } else if (str.contains(" "))
            {
                _format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
            else
                _format = new SimpleDateFormat("yyyy-MM-dd");
        } else {

            if (str.contains("T")) {
                _format = new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss");
            } else if (str.contains(" ")) {
                _format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            } else
                _format = new SimpleDateFormat("dd-MM-yyyy");
        }

        return _format;
    }

    /**
     * Maps Calendar's zero-based month to a two-digit number, so 0 gives "01". Any value outside 0
     * to 11 gives an empty string.
     */
    private String getMonthInt(int m) {

        String val = "";

        switch (m)
        {
            case 0:
                val = "01"; break;
            case 1:
                val = "02"; break;
            case 2:
                val = "03"; break;
            case 3:
                val = "04"; break;
            case 4:
                val = "05"; break;
            case 5:
                val = "06"; break;
            case 6:
                val = "07"; break;
            case 7:
                val = "08"; break;
            case 8:
                val = "09"; break;
            case 9:
                val = "10"; break;
            case 10:
                val = "11"; break;
            case 11:
                val = "12"; break;
        }

        return val;
    }

    /**
     * Pads days 1 to 9 to two digits; any other value, including 0, is returned as it is.
     */
    private String getDateInt(int m) {
        String val = "";
        switch (m) {
            case 1: val = "01"; break;
            case 2: val = "02"; break;
            case 3: val = "03"; break;
            case 4: val = "04"; break;
            case 5: val = "05"; break;
            case 6: val = "06"; break;
            case 7: val = "07"; break;
            case 8: val = "08"; break;
            case 9: val = "09"; break;
            default:
                val = "" + m;
        }
        return val;
    }

    private String getMonthString(int m)
    {
        String val = "";
        switch (m)
        {
            case 0: val = "Янв"; break;
            case 1: val = "Фев"; break;
            case 2: val = "Мар"; break;
            case 3: val = "Апр"; break;
            case 4: val = "Май"; break;
            case 5: val = "Июн"; break;
            case 6: val = "Июл"; break;
            case 7: val = "Авг"; break;
            case 8: val = "Сен"; break;
            case 9: val = "Окт"; break;
            case 10: val = "Ноя"; break;
            case 11: val = "Дек"; break;
        }
        return val;
    }

    private String getWeekString(int m)
    {
        String val = "";
        switch (m)
        {
            case 0: val = "сб"; break;
            case 1: val = "вс"; break;
            case 2: val = "пн"; break;
            case 3: val = "вт"; break;
            case 4: val = "ср"; break;
            case 5: val = "чт"; break;
            case 6: val = "пт"; break;
            case 7: val = "сб"; break;
        }
        return val;
    }


    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    public long getTimeInMillis() {
        return calendar.getTimeInMillis();
    }

    public long differenceInMinutes(DateTimeHelper dth) {

        // Integer division truncates toward zero: a difference of 90 seconds gives 1, and minus 90
        // seconds gives -1. A positive result means this helper is later than dth.
        return (this.getTimeInMillis() - dth.getTimeInMillis()) / 1000 / 60;
    }



    private String getMonthName(int m) {
        String val = "";

        switch (m)
        {
            case 0: val = "января"; break;
            case 1: val = "февраля"; break;
            case 2: val = "марта"; break;
            case 3: val = "апреля"; break;
            case 4: val = "мая"; break;
            case 5: val = "июня"; break;
            case 6: val = "июля"; break;
            case 7: val = "августа"; break;
            case 8: val = "сентября"; break;
            case 9: val = "октября"; break;
            case 10: val = "ноября"; break;
            case 11: val = "декабря"; break;
        }
        return val;
    }

    public static DateTimeHelper fromDate(Date date) {
        // Uses the default time zone and locale, and the returned helper owns this new Calendar.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        DateTimeHelper dth = new DateTimeHelper();
        dth.setCalendar(c);
        return dth;
    }

    public static DateTimeHelper fromTimestamp(long ts) {
        return fromDate(new Date(ts));
    }
    /**
     * If parsing fails or the input is empty, the helper keeps the current time it was created
     * with.
     */
    public static DateTimeHelper fromString(String str) {
        DateTimeHelper dth = new DateTimeHelper();
        dth.Parce(str);
        return dth;
    }



}

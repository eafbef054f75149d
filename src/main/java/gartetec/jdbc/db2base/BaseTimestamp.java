package gartetec.jdbc.db2base;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A date and time to the nanosecond: the instant of a calendar and its fields in the calendar's zone.
 * getYear is the full year, getMonth counts from 0, getDay is the day of the month.
 */
public class BaseTimestamp {

    private final Calendar calendar;
    private final int nanos;

    public BaseTimestamp(Calendar calendar, int nanos) {
        this.calendar = (Calendar) calendar.clone();
        this.nanos = nanos;
    }

    /**
     * Fields without a zone: the calendar is the JVM's default when zone is null.
     */
    public BaseTimestamp(int year, int month, int day, int hour, int minute, int second, int nanos, TimeZone zone) {
        this.calendar = zone == null ? new GregorianCalendar() : new GregorianCalendar(zone);
        this.calendar.clear();
        this.calendar.set(year, month, day, hour, minute, second);
        this.nanos = nanos;
    }

    public int getYear() { return calendar.get(Calendar.YEAR); }
    public int getMonth() { return calendar.get(Calendar.MONTH); }
    public int getDay() { return calendar.get(Calendar.DAY_OF_MONTH); }
    public int getHours() { return calendar.get(Calendar.HOUR_OF_DAY); }
    public int getMinutes() { return calendar.get(Calendar.MINUTE); }
    public int getSeconds() { return calendar.get(Calendar.SECOND); }
    public int getNanos() { return nanos; }

    public Timestamp toTimestamp() {
        Timestamp timestamp = new Timestamp(calendar.getTimeInMillis());
        timestamp.setNanos(nanos);
        return timestamp;
    }

    @Override
    public String toString() {
        return toTimestamp().toString();
    }
}

package gartetec.jdbc.oraclebase;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A timestamp with the calendar it is to be read in; null for the default one.
 */
public class TimestampWithCalendar {

    public final Timestamp timestamp;
    public final Calendar calendar;

    public TimestampWithCalendar(Timestamp timestamp, Calendar calendar) {
        this.timestamp = timestamp;
        this.calendar = calendar;
    }

    public static TimestampWithCalendar parse(String text, BaseConnection connection) {
        return valueOf(text.trim());
    }

    /**
     * Takes yyyy-mm-dd [hh:mm:ss[.f...]].
     */
    public static TimestampWithCalendar valueOf(String text) {
        return new TimestampWithCalendar(Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text), null);
    }
}

package gartetec.jdbc.oraclebase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.Calendar;

/**
 * The value type codes of the driver: 2 byte[], 8 BigDecimal (every number), 10 String, 11 Date,
 * 12 Time, 13 Timestamp, 14 binary stream, 15 ascii stream, 18 character stream, 19 Blob, 20 Clob;
 * 0 for a value that can't be bound.
 */
public class ValueUtils {

    /**
     * The value type that a value of the SQL type is read as.
     */
    public static int toReadType(int sqlType) {
        switch (sqlType) {
        case -7: case -6: case -5: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 16:
            return 8;
        case 91:
            return 11;
        case 92:
            return 12;
        case 93:
            return 13;
        case -2: case -3: case -4:
            return 2;
        case 2004:
            return 19;
        case 2005: case 2011: case -10:
            return 20;
        default:
            return 10;
        }
    }

    public static int typeOf(Object value, int sqlType) {
        return value == null ? toReadType(sqlType) : typeOf(value);
    }

    public static int typeOf(Object value) {
        if (value instanceof String) {
            return 10;
        } else if (value instanceof Number || value instanceof Boolean) {
            return 8;
        } else if (value instanceof byte[]) {
            return 2;
        } else if (value instanceof Timestamp) {
            return 13;
        } else if (value instanceof Date) {
            return 11;
        } else if (value instanceof Time) {
            return 12;
        } else if (value instanceof Clob) {
            return 20;
        } else if (value instanceof Blob) {
            return 19;
        } else if (value instanceof Reader) {
            return 18;
        } else if (value instanceof InputStream) {
            return 14;
        }
        return 0;
    }

    /**
     * The time of day that time shows in the calendar's time zone, as a Time of this JVM.
     */
    public static Time adjustTime(Time time, Calendar calendar, boolean toServer) {
        if (time == null || calendar == null) {
            return time;
        }
        Calendar c = (Calendar) calendar.clone();
        c.setTimeInMillis(time.getTime());
        return Time.valueOf(LocalTime.of(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
    }

    /**
     * A Number or Boolean as a BigDecimal, with the scale when one is given; other values as they are.
     */
    static Object toNumber(Object value, long scale) {
        if (value instanceof Boolean) {
            value = (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        } else if (value instanceof Number && !(value instanceof BigDecimal)) {
            value = new BigDecimal(value.toString());
        }
        if (value instanceof BigDecimal && scale >= 0) {
            value = ((BigDecimal) value).setScale((int) scale, java.math.RoundingMode.HALF_UP);
        }
        return value;
    }
}

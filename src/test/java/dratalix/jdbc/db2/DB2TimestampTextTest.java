/*
 * Checks the timestamp text conversions in DB2DataDateTime and TimestampData directly, without a
 * server. The parse helper encodes the text as ASCII, reads from off to the end with a Calendar in
 * the given zone, and leaves the fraction in nanos[0] as nanoseconds. The tests cover reading at
 * an offset, explicit offsets against the zone, writing with shortened fractions, reading back
 * what was written, and fractions longer than nine digits.
 */
package dratalix.jdbc.db2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Calendar;
import java.util.TimeZone;

import gartetec.jdbc.db2.data.DB2DataDateTime;
import gartetec.jdbc.db2.data.TimestampData;
import gartetec.jdbc.db2base.BaseTimestamp;

import org.junit.jupiter.api.Test;

/**
 * The text forms of TIMESTAMP (yyyy-mm-dd-hh.mm.ss.fffffffff) and TIMESTAMP WITH TIME ZONE (the same,
 * then " +hh:mm") that the values are sent and read in.
 */
class DB2TimestampTextTest {

    private static Instant parse(String text, int off, TimeZone zone, int[] nanos) throws SQLException {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        Calendar calendar = Calendar.getInstance(zone);
        // The length is bytes.length - off, so everything after the offset is read.
        return DB2DataDateTime.parseTimestamp(bytes, off, bytes.length - off, calendar, nanos).toInstant();
    }

    @Test
    void readsTheZoneTheFractionAndAnOffsetIntoTheBuffer() throws SQLException {
        int[] nanos = new int[1];
        TimeZone paris = TimeZone.getTimeZone("Europe/Paris");
        // Offset 4 skips "xxxx". The explicit +01:00 wins over Paris, so 10:00 becomes 09:00Z.
        assertEquals(Instant.parse("2024-01-02T09:00:00Z"), parse("xxxx2024-01-02-10.00.00.123456789 +01:00", 4, paris, nanos));
        assertEquals(123456789, nanos[0]);
        // At -05:00, 10:00 becomes 15:00Z, and a fraction of 123 means 123000000 ns.
        assertEquals(Instant.parse("2024-07-02T15:00:00Z"), parse("2024-07-02-10.00.00.123-05:00", 0, paris, nanos));
        assertEquals(123000000, nanos[0]);
        // With no offset the Paris calendar applies, which is UTC+2 in July, so 10:00 becomes
        // 08:00Z.
        assertEquals(Instant.parse("2024-07-02T08:00:00Z"), parse("2024-07-02-10.00.00.123456", 0, paris, nanos));
        assertEquals(123456000, nanos[0]);
    }

    @Test
    void writesWhatItReadsBackAndShortensTheFraction() throws SQLException {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
        // clear resets milliseconds and every other field, so only the fields set below count;
        // month 0 is January.
        calendar.clear();
        calendar.set(2024, 0, 2, 10, 0, 0);
        BaseTimestamp value = new BaseTimestamp(calendar, 123456789);
        byte[] buf = new byte[36];
        // 36 bytes holds the full form exactly: 19 for the date and time, 10 for the fraction, 7
        // for " +01:00".
        int length = DB2DataDateTime.writeTimestamp(value, buf, 0, 36, calendar);
        assertEquals("2024-01-02-10.00.00.123456789 +01:00", new String(buf, 0, length, StandardCharsets.US_ASCII));
        int[] nanos = new int[1];
        // The calendar here has the default zone, yet the +01:00 in the text fixes the instant.
        BaseTimestamp read = DB2DataDateTime.parseTimestampObject(buf, 0, length, Calendar.getInstance(), nanos);
        assertEquals(Instant.parse("2024-01-02T09:00:00.123456789Z"), read.toTimestamp().toInstant());
        assertEquals(123456789, read.getNanos());
        // A limit of 32 is four bytes short, so four fraction digits are dropped: 12345.
        length = DB2DataDateTime.writeTimestamp(value, buf, 0, 32, calendar);
        assertEquals("2024-01-02-10.00.00.12345 +01:00", new String(buf, 0, length, StandardCharsets.US_ASCII));
        // With a limit of 27, the writer returns 26.
        assertEquals(26, DB2DataDateTime.writeTimestamp(value, buf, 0, 27, calendar));
    }

    @Test
    void readsAtMostNineFractionDigitsOfATimestamp() throws SQLException {
        // The fraction has 12 digits; only the first nine, 123456789, are kept.
        byte[] text = "2024-03-04-05.06.07.123456789012".getBytes(StandardCharsets.US_ASCII);
        BaseTimestamp value = TimestampData.parseValue(null, text, 0, text.length);
        assertEquals(123456789, value.getNanos());
        assertEquals(2024, value.getYear());
    }
}

package dratalix.jdbc.db2;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The Java methods of the procedures the tests declare on the stand-in.
 */
public class DB2Procedures {

    public static int scale(int factor, Integer[] value, String[] label) {
        value[0] = value[0] * factor;
        label[0] = "x" + factor;
        return value[0] + 1;
    }

    public static void twoResults(Connection connection, int min, ResultSet[] first, ResultSet[] second)
            throws SQLException {
        first[0] = connection.createStatement().executeQuery("select i from t where i >= " + min + " order by i");
        second[0] = connection.createStatement().executeQuery("select v from t order by v desc");
    }
}

/*
 * Static Java methods that the tests declare as procedures on the Db2StandIn server. One-element
 * arrays serve as output slots: scale writes back into value and label, and twoResults hands back
 * two open result sets.
 */
package dratalix.jdbc.db2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The Java methods of the procedures the tests declare on the stand-in.
 */
public class DB2Procedures {

    /**
     * Worked example: factor 3 with value[0] = 4 sets value[0] to 12 and label[0] to "x3", and
     * returns 13.
     */
    public static int scale(int factor, Integer[] value, String[] label) {
        value[0] = value[0] * factor;
        label[0] = "x" + factor;
        return value[0] + 1;
    }

    public static void twoResults(Connection connection, int min, ResultSet[] first, ResultSet[] second)
            throws SQLException {
        // The first set holds rows of t with i >= min in ascending order, and the second holds
        // every v in descending order. Neither is closed here, so the caller can read both.
        PreparedStatement query = connection.prepareStatement("select i from t where i >= ? order by i");
        query.setInt(1, min);
        first[0] = query.executeQuery();
        second[0] = connection.createStatement().executeQuery("select v from t order by v desc");
    }
}

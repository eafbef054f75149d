/*
 * Runs one data source through its uses in a fixed order: a plain connection, a pooled connection,
 * three XA branches followed by a recovery scan, and a Reference round trip. Before the branches
 * the demo table is emptied, and afterwards it is counted, so the printed count shows which
 * branches took effect. The static helpers xid and query are shared with the other examples.
 */
package example;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Reference;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import dratalix.jdbc.sqlserver.SQLServerDataSource;
import gartetec.jdbcx.sqlserver.SQLServerDataSourceFactory;

/**
 * Sets up the SQL Server data source and uses it the ways a program or an application server does: a
 * plain connection, a pooled connection handing out two logical connections, an XA connection in the part
 * of the transaction manager (a branch committed in two phases, one rolled back, one prepared, recovered
 * and committed), and a JNDI Reference restored through the factory.
 * Usage: DataSourceExample HOST PORT DATABASE USER PASSWORD
 */
public class DataSourceExample {

    /**
     * Takes HOST PORT DATABASE USER PASSWORD in that order. A non-numeric port throws
     * NumberFormatException, and fewer than five arguments throw ArrayIndexOutOfBoundsException,
     * both before any connection is tried.
     */
    public static void main(String[] args) throws Exception {
        SQLServerDataSource dataSource = new SQLServerDataSource();
        dataSource.setServerName(args[0]);
        dataSource.setPortNumber(Integer.parseInt(args[1]));
        dataSource.setDatabaseName(args[2]);
        dataSource.setUser(args[3]);
        dataSource.setPassword(args[4]);
        dataSource.setProgramName("DataSourceExample");
        // The login timeout is in seconds, as javax.sql defines it.
        dataSource.setLoginTimeout(15);
        // Reads each setting back through its getter; the password is left out of the line.
        System.out.println("serverName=" + dataSource.getServerName() + " portNumber=" + dataSource.getPortNumber()
                + " databaseName=" + dataSource.getDatabaseName() + " user=" + dataSource.getUser()
                + " programName=" + dataSource.getProgramName() + " loginTimeout=" + dataSource.getLoginTimeout());

        // try-with-resources closes the connection; query returns the single value as text, here
        // 42.
        try (Connection connection = dataSource.getConnection()) {
            System.out.println("connected to " + connection.getCatalog() + ": select 6 * 7 = "
                    + query(connection, "select 6 * 7"));
        }

        PooledConnection pooled = dataSource.getPooledConnection();
        // Registered before any logical connection is taken, so events raised as each one closes
        // reach it.
        pooled.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent event) {
                System.out.println("connectionClosed");
            }

            public void connectionErrorOccurred(ConnectionEvent event) {
                System.out.println("connectionErrorOccurred: " + event.getSQLException().getMessage());
            }
        });
        // Takes two logical connections in turn from the same pooled connection, closing each
        // before taking the next; comparing the two printed session ids shows whether they share a
        // session.
        for (int i = 1; i <= 2; i++) {
            try (Connection connection = pooled.getConnection()) {
                System.out.println("logical connection " + i + ", session " + query(connection, "select session_id()"));
            }
        }
        // Closes the physical connection behind both logical ones.
        pooled.close();

        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("create table if not exists xa_demo (branch int)");
            // Emptied so that the final count reflects only this run's branches.
            statement.execute("delete from xa_demo");
        }
        XAConnection xaConnection = dataSource.getXAConnection();
        XAResource resource = xaConnection.getXAResource();
        // The resource and the connection come from the same XAConnection, so statements on the
        // connection join whichever branch the resource has started.
        Connection connection = xaConnection.getConnection();
        // Branch 1 is prepared and committed, branch 2 is rolled back without a prepare, and
        // branch 3 is prepared and left for the recovery scan below.
        for (int branch = 1; branch <= 3; branch++) {
            resource.start(xid(branch), XAResource.TMNOFLAGS);
            try (PreparedStatement insert = connection.prepareStatement("insert into xa_demo values (?)")) {
                insert.setInt(1, branch);
                insert.execute();
            }
            // TMSUCCESS ends the connection's association with the branch, which has to happen
            // before rollback or prepare.
            resource.end(xid(branch), XAResource.TMSUCCESS);
            if (branch == 2) {
                resource.rollback(xid(branch));
                System.out.println("branch 2 rolled back");
                continue;
            }
            // prepare returns XA_OK or XA_RDONLY, printed as its int value.
            System.out.println("branch " + branch + " prepared: " + resource.prepare(xid(branch)));
            if (branch == 1) {
                // onePhase false makes this the second phase of a commit whose first phase was the
                // prepare above.
                resource.commit(xid(branch), false);
                System.out.println("branch 1 committed");
            }
        }
        // The scan lists branches that are prepared but not yet committed. After the steps above
        // that is branch 3, whose global id reads demo3, and each one listed is committed in the
        // second phase.
        for (Xid xid : resource.recover(XAResource.TMSTARTRSCAN)) {
            System.out.println("recovered " + new String(xid.getGlobalTransactionId()) + ", committing");
            resource.commit(xid, false);
        }
        xaConnection.close();
        // If every step succeeded, branch 1 was committed, 2 rolled back and 3 recovered, so this
        // prints rows: 2, branches 1 and 3.
        try (Connection plain = dataSource.getConnection()) {
            System.out.println("rows: " + query(plain, "select count(*) from xa_demo") + ", branches "
                    + query(plain, "select min(branch) from xa_demo") + " and " + query(plain, "select max(branch) from xa_demo"));
        }

        // The factory rebuilds a data source of its own class from the Reference, with no name,
        // context or environment. Its getters are printed for comparison with the first line.
        Reference reference = dataSource.getReference();
        gartetec.jdbcx.sqlserver.SQLServerDataSource restored = (gartetec.jdbcx.sqlserver.SQLServerDataSource)
                new SQLServerDataSourceFactory().getObjectInstance(reference, null, null, null);
        System.out.println("restored from the Reference: serverName=" + restored.getServerName() + " portNumber="
                + restored.getPortNumber() + " databaseName=" + restored.getDatabaseName() + " programName="
                + restored.getProgramName());
    }

    /**
     * The id of a transaction branch: global transaction id "demo" and the branch number.
     */
    static Xid xid(int branch) {
        // The global id is the bytes of demo followed by the number, so branch 3 gives demo3. The
        // qualifier is the number cast to one byte, which keeps only the low eight bits, so 200
        // would become -56.
        return new Xid() {
            public int getFormatId() {
                return 1;
            }

            public byte[] getGlobalTransactionId() {
                return ("demo" + branch).getBytes();
            }

            public byte[] getBranchQualifier() {
                return new byte[] {(byte) branch};
            }
        };
    }

    /**
     * Reads only the first column of the first row, which suits one-row queries such as a count;
     * the statement and result set close on return.
     */
    static String query(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery(sql)) {
            rows.next();
            return rows.getString(1);
        }
    }
}

/*
 * Runs the same sequence as DataSourceExample against OracleDataSource, reusing its query and xid
 * helpers. It uses four XA branches, and the recovery scan runs on a second XAConnection after the
 * first is closed. The demo table is emptied before the branches and counted afterwards, so the
 * printed rows show the outcomes. The Reference step restores through the factory's own data
 * source class and prints the settings made at the start.
 */
package example;

import static example.DataSourceExample.query;
import static example.DataSourceExample.xid;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.naming.Reference;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import dratalix.jdbc.oracle.OracleDataSource;
import gartetec.jdbcx.oracle.OracleDataSourceFactory;

/**
 * Sets up the Oracle data source and uses it the ways a program or an application server does: a plain
 * connection, a pooled connection handing out two logical connections, an XA connection in the part of the
 * transaction manager (a branch committed in two phases, one rolled back, one suspended, resumed and
 * committed in one phase, one prepared and, after its connection is gone, recovered and committed), and a
 * JNDI Reference restored through the factory.
 * Usage: OracleDataSourceExample HOST PORT SID USER PASSWORD
 */
public class OracleDataSourceExample {

    /**
     * Takes HOST PORT SID USER PASSWORD; a non-numeric port throws NumberFormatException before
     * any connection is tried.
     */
    public static void main(String[] args) throws Exception {
        OracleDataSource dataSource = new OracleDataSource();
        dataSource.setServerName(args[0]);
        dataSource.setPortNumber(Integer.parseInt(args[1]));
        dataSource.setSID(args[2]);
        dataSource.setUser(args[3]);
        dataSource.setPassword(args[4]);
        // The application and data source names are printed again after the Reference step, which
        // shows whether they survive the round trip.
        dataSource.setApplicationName("OracleDataSourceExample");
        dataSource.setDataSourceName("demo source");
        // The login timeout is in seconds, as javax.sql defines it.
        dataSource.setLoginTimeout(15);
        System.out.println("serverName=" + dataSource.getServerName() + " portNumber=" + dataSource.getPortNumber()
                + " SID=" + dataSource.getSID() + " user=" + dataSource.getUser() + " applicationName="
                + dataSource.getApplicationName() + " dataSourceName=" + dataSource.getDataSourceName()
                + " loginTimeout=" + dataSource.getLoginTimeout());

        try (Connection connection = dataSource.getConnection()) {
            // The constant is read from dual; query returns it as text, 42.
            System.out.println("connected: select 6 * 7 from dual = " + query(connection, "select 6 * 7 from dual"));
        }

        PooledConnection pooled = dataSource.getPooledConnection();
        // Registered before the logical connections are taken, so events raised as each one closes
        // reach it.
        pooled.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent event) {
                System.out.println("connectionClosed");
            }

            public void connectionErrorOccurred(ConnectionEvent event) {
                System.out.println("connectionErrorOccurred: " + event.getSQLException().getMessage());
            }
        });
        // Takes two logical connections in turn from one pooled connection, closing each before
        // taking the next.
        for (int i = 1; i <= 2; i++) {
            try (Connection connection = pooled.getConnection()) {
                System.out.println("logical connection " + i + ", session " + query(connection, "select session_id() from dual"));
            }
        }
        // Closes the physical connection behind both logical ones.
        pooled.close();

        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("create table if not exists xa_demo (branch number(5))");
            // Emptied so the final count reflects only this run's branches.
            statement.execute("delete from xa_demo");
        }
        XAConnection xaConnection = dataSource.getXAConnection();
        XAResource resource = xaConnection.getXAResource();
        Connection connection = xaConnection.getConnection();
        // Branch 1 is prepared and committed; branch 2 is rolled back; branch 3 is suspended,
        // resumed and committed in one phase; branch 4 is prepared and left for recovery.
        for (int branch = 1; branch <= 4; branch++) {
            // One Xid object is built per branch and passed to every call for that branch.
            Xid xid = xid(branch);
            resource.start(xid, XAResource.TMNOFLAGS);
            try (PreparedStatement insert = connection.prepareStatement("insert into xa_demo values (?)")) {
                insert.setInt(1, branch);
                insert.execute();
            }
            if (branch == 3) {
                // TMSUSPEND detaches the connection but keeps the branch open for TMRESUME with
                // the same xid; only after the resume can TMSUCCESS end the branch.
                resource.end(xid, XAResource.TMSUSPEND);
                System.out.println("branch 3 suspended");
                resource.start(xid, XAResource.TMRESUME);
                resource.end(xid, XAResource.TMSUCCESS);
                // onePhase true commits the branch with no prepare step.
                resource.commit(xid, true);
                System.out.println("branch 3 resumed and committed in one phase");
                continue;
            }
            resource.end(xid, XAResource.TMSUCCESS);
            if (branch == 2) {
                resource.rollback(xid);
                System.out.println("branch 2 rolled back");
                continue;
            }
            // prepare returns XA_OK or XA_RDONLY, printed as its int value.
            System.out.println("branch " + branch + " prepared: " + resource.prepare(xid));
            if (branch == 1) {
                resource.commit(xid, false);
                System.out.println("branch 1 committed");
            }
        }
        // Closed while branch 4 is still only prepared, so the second XAConnection plays a
        // transaction manager coming back without the original connection.
        xaConnection.close();
        xaConnection = dataSource.getXAConnection();
        resource = xaConnection.getXAResource();
        // Passing both flags in one call opens and closes the scan together. Branch 4, with global
        // id demo4, is expected and is committed in the second phase.
        for (Xid xid : resource.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN)) {
            System.out.println("recovered " + new String(xid.getGlobalTransactionId()) + ", committing");
            resource.commit(xid, false);
        }
        xaConnection.close();
        // If every step succeeded this prints rows: 3, branches 1 to 4, since branch 2's row was
        // rolled back.
        try (Connection plain = dataSource.getConnection()) {
            System.out.println("rows: " + query(plain, "select count(*) from xa_demo") + ", branches "
                    + query(plain, "select min(branch) from xa_demo") + " to " + query(plain, "select max(branch) from xa_demo"));
        }

        // The factory rebuilds its own data source class from the Reference, with no name, context
        // or environment.
        Reference reference = dataSource.getReference();
        gartetec.jdbcx.oracle.OracleDataSource restored = (gartetec.jdbcx.oracle.OracleDataSource)
                new OracleDataSourceFactory().getObjectInstance(reference, null, null, null);
        System.out.println("restored from the Reference: serverName=" + restored.getServerName() + " portNumber="
                + restored.getPortNumber() + " SID=" + restored.getSID() + " applicationName="
                + restored.getApplicationName() + " dataSourceName=" + restored.getDataSourceName());
    }
}

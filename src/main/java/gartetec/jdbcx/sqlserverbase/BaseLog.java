/*
 * Connects the driver to optional spy logging classes that it finds only by name at run time. The
 * static initializer loads the logger, connection and pooled-connection classes and looks up their
 * init, println, sqlException and setOptions methods. createSpyDataSource builds a logger object;
 * the other methods take that object and route work through it, or return their argument unchanged
 * when it is null or a reflective call fails. The object they expect is the one
 * createSpyDataSource returned.
 */
package gartetec.jdbcx.sqlserverbase;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.PooledConnection;

import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.sqlserverutil.VersionUtil;

/**
 * This class embeds all the logging code that is executed when the SpyDataSource, etc
 * classes are invoked. If gartetec.jdbcspysqlserver is not present, then it merely
 * acts as a pass through. However, if it is present, it acts as a "man-in-the-middle"
 * and creates the Spy classes which mediate the conversations between the client
 * and server.
 *
 */
class BaseLog
{
    private static final String footprint = "$Revision: #1 $";

    /**
     * Class and method names are resolved by reflection in the static initializer, so the spy
     * classes are referenced only as strings.
     */
    static String dataSourceClassName = "javax.sql.DataSource";
    static String dataSourceLoggerClassName =
      "gartetec.jdbcspysqlserver.SpyLoggerForDataSource";
    static String connectionClassName = "gartetec.jdbcspysqlserver.SpyConnection";
    static String pooledConnectionClassName = "gartetec.jdbcspysqlserver.SpyPooledConnection";
    static String connectionClass40Name = "gartetec.jdbcspysqlserver.SpyConnection40";
    static String pooledConnectionClass40Name =
      "gartetec.jdbcspysqlserver.SpyPooledConnection40";
    static String spyLoggerClassName = "gartetec.jdbcspysqlserver.SpyLogger";
    static String stringClassName = "java.lang.String";
    static String throwableClassName = "java.lang.Throwable";
    static String propertiesClassName = "java.util.Properties";

    static String pooledConnectionInterfaceName = "javax.sql.PooledConnection";
    static String connectionInterfaceName = "java.sql.Connection";

    static String initMethodName = "init";
    static String printlnMethodName = "println";
    static String sqlExceptionMethodName = "sqlException";
    static String setOptionsMethodName = "setOptions";

    /**
     * These stay null if the lookups fail; each reflective use of them then throws inside a try,
     * and the method returns null or its unwrapped argument.
     */
    static Class pooledConnectionClass = null;
    static Class connectionClass = null;
    static Class dataSourceLoggerClass = null;

    static Method dataSourceInitMethod = null;
    static Method printlnMethod = null;
    static Method sqlExceptionMethod = null;
    static Method setOptionsMethod = null;
    static Method connectionInitMethod = null;
    static Method pooledConnectionInitMethod = null;

    static
    {
        try
        {
            // Loaded first: if the logger class is missing, Class.forName throws and none of the
            // later lookups run.
            dataSourceLoggerClass = Class.forName(dataSourceLoggerClassName);

            Class dataSourceClass = Class.forName(dataSourceClassName);
            Class[] argumentClasses = {dataSourceClass};

            dataSourceInitMethod = dataSourceLoggerClass.getMethod(initMethodName, argumentClasses);

            Class stringClass = Class.forName(stringClassName);
            argumentClasses = new Class[]{stringClass};

            printlnMethod = dataSourceLoggerClass.getMethod(printlnMethodName, argumentClasses);

            Class throwableClass = Class.forName(throwableClassName);
            argumentClasses = new Class[]{throwableClass};

            sqlExceptionMethod = dataSourceLoggerClass.getMethod(sqlExceptionMethodName,
              argumentClasses);

            Class propertiesClass = Class.forName(propertiesClassName);
            argumentClasses = new Class[]{propertiesClass};

            setOptionsMethod = dataSourceLoggerClass.getMethod(setOptionsMethodName,
              argumentClasses);

            // A JDBC version of 1.6 or higher selects the 40 variants of the spy connection
            // classes; lower versions get the plain ones.
            if ( VersionUtil.jdbcVersion() < 1.6)
            {
                connectionClass = Class.forName(connectionClassName);
                pooledConnectionClass = Class.forName(pooledConnectionClassName);
            }
            else
            {
                connectionClass = Class.forName(connectionClass40Name);
                pooledConnectionClass = Class.forName(pooledConnectionClass40Name);
            }

            // Note use of PooledConnection interface so that pooled connections
            // do not need to know if XAConnection interface has been implemented
            Class pooledConnectionInterface = Class.forName(pooledConnectionInterfaceName);
            argumentClasses = new Class[]{pooledConnectionInterface,
                                            dataSourceLoggerClass};

            pooledConnectionInitMethod = pooledConnectionClass.getMethod(initMethodName,
              argumentClasses);

            Class connectionInterface = Class.forName(connectionInterfaceName);
            Class spyLoggerClass = Class.forName(spyLoggerClassName);
            argumentClasses = new Class[]{connectionInterface, spyLoggerClass};
            connectionInitMethod = connectionClass.getMethod(initMethodName, argumentClasses);
        }
        catch (Exception caughtException)
        {
            // Only the exception message is printed to standard output; class loading still
            // completes, and later calls fall back to pass-through.
            System.out.println(caughtException.getMessage());
        }
    }

    static Object createSpyDataSource(BaseDataSource spiedDataSource, String spyAttributes)
    {
        Object spyDataSource = null;

        try
        {
            // newInstance needs an accessible no-argument constructor on the logger class; any
            // reflective failure leaves the result null.
            spyDataSource = dataSourceLoggerClass.newInstance();

            Object[] arguments = new Object[]{spiedDataSource};

            dataSourceInitMethod.invoke(spyDataSource, arguments);
            // Apply the spy options, if any
            if ((spyAttributes != null) && (spyAttributes.length() != 0))
            {
                // Options apply only for a non-empty attribute string; the parsed result goes to
                // setOptions, which was looked up with a java.util.Properties parameter.
                arguments = new Object[]{BaseConnection.parseAttributes(spyAttributes)};
                setOptionsMethod.invoke(spyDataSource, arguments);
            }
        }
        catch (Exception caughtException)
        {
            // Any failure, including an exception thrown inside init or setOptions, discards the
            // partly built logger, so callers see no spy at all.
            spyDataSource = null;
        }

        return spyDataSource;
    }

    static void println(Object spyDataSource, String message)
    {
        if (spyDataSource != null)
        {
            try
            {
                Object[] arguments = new Object[]{message};
                printlnMethod.invoke(spyDataSource, arguments);
            }
            catch (Exception invocationException)
            {
                // Eat any exceptions
            }
        }
    }

    /**
     * With no spy, or if the spy call fails, the original exception is returned.
     */
    static SQLException wrapException(Object spyDataSource, SQLException exception)
    {
        // spyDataSource will only be non-null if it was properly instantiated
        if (spyDataSource == null)
            return exception;
        else
        {
            // Starts as the original so that the catch leaves the result unchanged.
            SQLException wrappedException = exception;

            try
            {
                Object[] arguments = {exception};

                // The spy's sqlException result replaces the exception; if the cast or the call
                // fails, the assignment never happens and the original is returned.
                wrappedException = (SQLException) sqlExceptionMethod.invoke(spyDataSource,
                  arguments);
            }
            catch (Exception invocationException)
            {
                // Eat any exceptions and return the original.
            }

            return wrappedException;
        }
    }

    /**
     * With no spy, or if spy creation fails, the connection passes through unchanged.
     */
    static Connection createSpyConnection(Connection connection, Object spyDataSource)
    {
        if (spyDataSource == null)
            return connection;
        else
        {
            Connection spyConnection = null;

            try
            {
                // A new spy object is made for each call, and init binds it to this connection and
                // logger.
                spyConnection = (Connection) connectionClass.newInstance();

                Object[] arguments = {connection, spyDataSource};

                connectionInitMethod.invoke(spyConnection, arguments);
            }
            catch (Exception invocationException)
            {
                // Falling back to the real connection keeps callers working, only without logging.
                spyConnection = connection;
            }

            return spyConnection;
        }
    }

    /**
     * With no spy, or if spy creation fails, the pooled connection passes through unchanged.
     */
    static PooledConnection createSpyPooledConnection(PooledConnection pooledConnection,
      Object spyDataSource)
    {
        if (spyDataSource == null)
            return pooledConnection;
        else
        {
            PooledConnection spyPooledConnection = null;

            try
            {
                // Same pattern as createSpyConnection, using the pooled-connection spy class
                // chosen by JDBC version.
                spyPooledConnection = (PooledConnection) pooledConnectionClass.newInstance();

                Object[] arguments = {pooledConnection, spyDataSource};

                pooledConnectionInitMethod.invoke(spyPooledConnection, arguments);
            }
            catch (Exception invocationException)
            {
                spyPooledConnection = pooledConnection;
            }

            return spyPooledConnection;
        }
    }
}

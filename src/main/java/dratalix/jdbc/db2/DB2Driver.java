/*
 * Registers an instance with DriverManager when the class is initialized. It serves URLs by
 * rewriting the jdbc:dratalix:db2: prefix to jdbc:gartetec:db2: and handing the result to the
 * inherited DriverImpl logic backed by DB2DriverInternal.
 */
package dratalix.jdbc.db2;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import dratalix.jdbc.common.DriverImpl;

import gartetec.db2util.ConnectionMonitor;
import gartetec.jdbc.db2base.ConnectionProperties;

public class DB2Driver extends DriverImpl implements Driver
{

	static
	{
		try
		{
			DriverManager.registerDriver(new DB2Driver());
		}
		catch (Exception e)
		{
			// A failed registration only prints its message, and the class still loads.
			System.err.println(e.getMessage());
		}		
	}

	public DB2Driver()
	{
		super(new DB2DriverInternal());
	}

	@Override
	public final boolean acceptsURL(String url) throws SQLException
	{
		// replaceFirst rewrites the first match anywhere in the string, not only at its start. A
		// null url throws NullPointerException.
		return acceptsDriverURL(url.replaceFirst("jdbc:dratalix:db2:", "jdbc:gartetec:db2:"));
	}

	@Override
	public final Connection connect(String url, Properties info) throws SQLException
	{
		return connectDriver(url.replaceFirst("jdbc:dratalix:db2:", "jdbc:gartetec:db2:"), info);
	}

	@Override
	public final boolean jdbcCompliant()
	{
		return getJdbcDriver().jdbcCompliant();
	}

	public static ConnectionMonitor toDdn(ConnectionProperties input)
	{
		return DB2DriverInternal.toDdn(input);
	}

}

package dratalix.jdbc.sqlserver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import dratalix.jdbc.common.DriverImpl;

import gartetec.jdbc.sqlserverbase.ConnectionProperties;
import gartetec.sqlserverutil.ConnectionMonitor;

public class SQLServerDriver extends DriverImpl implements Driver
{
	/**
	 * Registers one instance with DriverManager when the class loads; a failure is only printed to
	 * stderr, so loading still succeeds.
	 */
	static
	{
		try
		{
			DriverManager.registerDriver(new SQLServerDriver());
		}
		catch (Exception e)
		{
			System.err.println(e.getMessage());
		}
	}

	public SQLServerDriver()
	{
		super(new SQLServerDriverInternal());
	}

	@Override
	public final boolean acceptsURL(String url) throws SQLException
	{
		// Only the first occurrence of the prefix is rewritten; other URLs reach the base check
		// unchanged. A null url throws NullPointerException.
		return acceptsDriverURL(url.replaceFirst("jdbc:dratalix:sqlserver:", "jdbc:gartetec:sqlserver:"));
	}

	@Override
	public final Connection connect(String url, Properties props) throws SQLException
	{
		// Same rewrite as acceptsURL.
		return connectDriver(url.replaceFirst("jdbc:dratalix:sqlserver:", "jdbc:gartetec:sqlserver:"), props);
	}

	@Override
	public final boolean jdbcCompliant()
	{
		return getJdbcDriver().jdbcCompliant();
	}

	public static ConnectionMonitor toConnectionMonitor(ConnectionProperties props)
	{
		return toConnectionMonitor(props);
	}

}

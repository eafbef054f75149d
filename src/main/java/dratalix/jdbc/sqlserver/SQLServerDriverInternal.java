/*
 * Subclasses BaseDriver to make the inherited parent-logger lookup return null on any exception,
 * and exposes the inherited attach step through a public static method.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import gartetec.jdbc.sqlserverbase.BaseDriver;

class SQLServerDriverInternal extends BaseDriver
{
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		// Any failure yields null instead of SQLFeatureNotSupportedException.
		try
		{
			return super.getParentLogger();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static void attachDriver(BaseDriver driver)
	{
		// Called from a static method, so the inherited attach must be static; the driver is
		// passed through unchecked.
		attach(driver);
	}
}

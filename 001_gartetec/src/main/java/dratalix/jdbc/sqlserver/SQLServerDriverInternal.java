package dratalix.jdbc.sqlserver;

import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import dratalix.jdbc.common.DriverUtil;

import gartetec.jdbc.sqlserverbase.BaseDriver;

class SQLServerDriverInternal extends BaseDriver
{
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		// Any failure of the reflective call yields null instead of
		// SQLFeatureNotSupportedException.
		try
		{
			return (Logger)DriverUtil.invokeMethod(this, "getParentLogger", null);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static void attachDriver(BaseDriver driver)
	{
		attach(driver);
	}
}

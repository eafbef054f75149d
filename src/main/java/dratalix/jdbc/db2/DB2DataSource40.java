/*
 * Variant that wraps a gartetec DB2DataSource40 and answers unwrap and isWrapperFor by direct
 * calls on it, so their exceptions reach the caller instead of becoming null or false.
 */
package dratalix.jdbc.db2;

import java.sql.SQLException;

public class DB2DataSource40 extends DB2DataSource
{

	public DB2DataSource40() {
		super(new gartetec.jdbcx.db2.DB2DataSource40());
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		return ((gartetec.jdbcx.db2.DB2DataSource40) getDb2DataSource()).unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return ((gartetec.jdbcx.db2.DB2DataSource40) getDb2DataSource()).isWrapperFor(iface);
	}

}

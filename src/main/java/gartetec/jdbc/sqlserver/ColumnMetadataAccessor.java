/*
 * Turns each row of a server metadata result into the column values the driver reports, choosing
 * the treatment by the result set's metadataKind. next moves the session to the next row and, for
 * kind 2, records the row's type code and scale, which getAccessor then uses to report max-length
 * varchar, nvarchar and varbinary columns. getAccessor first renumbers columns for kinds 23 and
 * 24, then either builds a value (a constant, a null, a trimmed name or a mapped type code) or
 * returns the session's value for the column.
 */
package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserverbase.BaseData;

public class ColumnMetadataAccessor extends TdsBaseAccessor {
    private static String footprint = "$Revision: #2 $"; //$NON-NLS-1$
	/**
	 * Type code from server column 5 of the current row; 0 unless metadataKind is 2.
	 */
	private short sqlType;
	/**
	 * Scale from server column 7; a scale of 0 together with a varying type code marks a
	 * max-length column below.
	 */
	private int scale;

	ColumnMetadataAccessor() {
		super.kind = 1;			
	}

	@Override
	public boolean next(int fetchNextMode) throws SQLException {
		// Cleared before the closed check so a later row never sees the previous row's values.
		sqlType = 0;
		scale   = -1;
		if (closed)
			return false;

		if (session.nextRow(warnings)) {
			session.getColumn(session.columns.length, -1);
			if (super.resultSet.metadataKind == 2) {		
				sqlType = session.getColumn(5, 3).value.getShort(exceptions);
				scale   = session.getColumn(7, 4).value.getInt(exceptions);     		
			}			
			return true;
		} 

		finishFetch();
		return false;
	}

	@Override
	public BaseData getAccessor(int column, int requestedType) throws SQLException {
		BaseData accessor = null;
		TdsColumn columnInfo = null;
		if (column <= session.columns.length)
			columnInfo = session.columns[column - 1];

		// some metadata kinds skip three server columns
		if (super.resultSet.metadataKind == 23) {
			if (column > 3) {
				if (column == 5) {
					accessor = super.resultSet.connection.createIntData();
					accessor.setInt(0);
					return accessor;
				}
				column = column + 3;
			}
		} else if (super.resultSet.metadataKind == 24 && column > 13) {
			column = column + 3;
		}
		// columnInfo follows the shifted column.
		if (column <= session.columns.length)
			columnInfo = session.columns[column - 1];

		switch (super.resultSet.metadataKind) {
			case 1:
				// Kind 1 reports every column above 5 as a null string.
				if (column > 5) {
					accessor = super.resultSet.connection.createStringData();
					accessor.setNull();
					return accessor;
				}
				break;
			case 2: {
				if (column != 5 && column != 14) {
					// On TDS version 3 or later the type name becomes varchar(max), nvarchar(max)
					// or varbinary(max) when the scale is 0, and otherwise comes from server
					// column 6.
					if (column == 6 && ((SQLServerImplConnection) super.resultSet.connection).versionInfo.getTdsVersion() >= 3) {
						String typeStr;
						if (sqlType == java.sql.Types.VARCHAR && scale == 0)
							typeStr = "varchar(max)"; //$NON-NLS-1$
						else if (sqlType == java.sql.Types.NVARCHAR && scale == 0)
							typeStr = "nvarchar(max)"; //$NON-NLS-1$
						else if (sqlType == java.sql.Types.VARBINARY && scale == 0)
							typeStr = "varbinary(max)"; //$NON-NLS-1$
						else
							typeStr = session.columns[5].value.getString(-1, exceptions);
						accessor = super.resultSet.connection.createStringData();
						accessor.setString(typeStr);
						return accessor;
					}
					if (column == 7 && ((SQLServerImplConnection) super.resultSet.connection).versionInfo.getTdsVersion() >= 3) {
						int length;
						// Max-length varchar and varbinary report 2147483647, nvarchar and the
						// -152 type code report 1073741823, and all else keeps the server's
						// length.
						if ((sqlType == java.sql.Types.VARCHAR || sqlType == java.sql.Types.VARBINARY) && scale == 0)
							length = Integer.MAX_VALUE;
						else if ((sqlType == java.sql.Types.NVARCHAR || sqlType == -152) && scale == 0)
							length = 1073741823;
						else
							return columnInfo.value;
						accessor = super.resultSet.connection.createIntData();
						accessor.setInt(length);
						return accessor;
					}
					// This branch also takes columns 8 and 16 when the TDS version is below 3.
					if ((column != 8 && column != 16) || ((SQLServerImplConnection) super.resultSet.connection).versionInfo.getTdsVersion() < 3) {
						if (column > 18 && column <= 23) {
							accessor = super.resultSet.connection.createStringData();
							// Column 23 is YES when the type name in server column 6 contains
							// identity and NO otherwise; columns 19 to 22 are null.
							if (column == 23) {
								String str = session.columns[5].value.getString(-1, exceptions);
								if (str.indexOf("identity") == -1) //$NON-NLS-1$
									accessor.setString("NO"); //$NON-NLS-1$
								else
									accessor.setString("YES"); //$NON-NLS-1$
							}
							else
								accessor.setNull();
							return accessor;
						}
						// Columns above 23 read five server columns back, so column 24 reads
						// server column 19.
						if (column > 23)
							columnInfo = session.getColumn(column - 5, requestedType);
						break;
					}
					// columns 8 and 16 on newer servers
					if ((sqlType != java.sql.Types.VARCHAR && sqlType != java.sql.Types.VARBINARY && sqlType != java.sql.Types.NVARCHAR && sqlType != -152) || scale != 0)
						return columnInfo.value;
					accessor = super.resultSet.connection.createIntData();
					accessor.setInt(Integer.MAX_VALUE);
					return accessor;
				}
				// columns 5 and 14: the data type
				if (((SQLServerImplConnection) super.resultSet.connection).versionInfo.getTdsVersion() < 3) {
					session.getColumn(6, requestedType);
					String s = session.columns[5].value.getString(-1, exceptions);
					short dataType = TypeMapper.mapType(sqlType, s, (SQLServerImplConnection) super.resultSet.connection);
					accessor = super.resultSet.connection.createShortData();
					accessor.setShort(dataType);
					return accessor;
				}
				short dataType;
				if (sqlType == -152)
					dataType = ((SQLServerImplConnection) super.resultSet.connection).extendedTypeCode;
				else if (sqlType == java.sql.Types.VARCHAR && scale == 0)
					dataType = java.sql.Types.LONGVARCHAR;
				else if (sqlType == java.sql.Types.NVARCHAR && scale == 0) {
					// A connection setting decides whether nvarchar(max) is reported as
					// LONGVARCHAR or LONGNVARCHAR.
					if (((SQLServerImplConnection) super.resultSet.connection).settings.mapsNVarcharMaxToLongVarchar())
						dataType = java.sql.Types.LONGVARCHAR;
					else
						dataType = java.sql.Types.LONGNVARCHAR;
				}
				else if (sqlType == java.sql.Types.VARBINARY && scale == 0)
					dataType = java.sql.Types.LONGVARBINARY;
				else {
					String typeStr = session.columns[5].value.getString(-1, exceptions);
					dataType = TypeMapper.mapType(sqlType, typeStr, (SQLServerImplConnection) super.resultSet.connection);
				}
				accessor = super.resultSet.connection.createShortData();
				accessor.setShort(dataType);
				return accessor;
			}
			case 5:
			case 23:
				if (column == 3) {
					String s = columnInfo.value.getString(-1, exceptions);
					// The last ';' is used, so for "proc;1" the suffix is "1"; a suffix that is
					// not an integer throws NumberFormatException out of this method.
					int pos1 = s.lastIndexOf(';');
					if (pos1 != -1) {
						// the suffix after ';' must be a number
						Integer.parseInt(s.substring(pos1 + 1));
						// With procedure name mode 0 the suffix is removed, giving "proc"; with
						// other modes the full name is kept.
						if (super.resultSet.connection.settings.getProcedureNameMode() == 0)
							s = s.substring(0, pos1);
						accessor = super.resultSet.connection.createStringData();
						accessor.setString(s);
						return accessor;
					}
					break;
				}
				// For kind 23 this tests the shifted number, so it answers requested column 6.
				if (column == 9)
					return session.getColumn(3, requestedType).value;
				break;
			case 6:
			case 24:
				if (column == 3) {
					String s = columnInfo.value.getString(-1, exceptions);
					// Unlike kinds 5 and 23, the first ';' is used, so "proc;1;2" leaves "1;2" to
					// parse and throws.
					int pos = s.indexOf(';');
					if (pos != -1) {
						// the suffix after ';' must be a number
						Integer.parseInt(s.substring(pos + 1));
						if (super.resultSet.connection.settings.getProcedureNameMode() == 0)
							s = s.substring(0, pos);
						accessor = super.resultSet.connection.createStringData();
						accessor.setString(s);
						return accessor;
					}
					break;
				}
				// The type code is mapped with the type name taken from server column 7.
				if (column == 6) {
					short dataType = TypeMapper.mapType(columnInfo.value.getShort(exceptions), session.getColumn(7, requestedType).value.getString(-1, exceptions), (SQLServerImplConnection) super.resultSet.connection);
					accessor = super.resultSet.connection.createShortData();
					accessor.setShort(dataType);
					return accessor;
				}
				// For kind 24 this tests the shifted number, so it answers requested column 17.
				if (column == 20)
					return session.getColumn(3, requestedType).value;
				break;
			case 7:
			case 18:
				if (column == 3) {
					// The type code is mapped with the type name taken from server column 4.
					short dataType = TypeMapper.mapType(columnInfo.value.getShort(exceptions), session.getColumn(4, requestedType).value.getString(-1, exceptions), (SQLServerImplConnection) super.resultSet.connection);
					accessor = super.resultSet.connection.createShortData();
					accessor.setShort(dataType);
					return accessor;
				}
				break;
			case 13:
				if (column == 4) {
					// A null column 4 is reported as false and a null column 8 as the integer 0;
					// non-null values pass through.
					if (columnInfo.value.isNull()) {
						accessor = super.resultSet.connection.createBooleanData();
						accessor.setBoolean(false);
						return accessor;
					}
					break;
				}
				if (column == 8 && columnInfo.value.isNull()) {
					accessor = super.resultSet.connection.createIntData();
					accessor.setInt(0);
					return accessor;
				}
				break;
			case 15:
				if (column == 2) {
					String s = null;
					// A non-empty string in statement parameter 2 takes the place of server column
					// 2.
					if (super.resultSet.parameters != null)
						s = (String) super.resultSet.parameters.getParameter(2);
					if (s != null && s.length() != 0) {
						accessor = super.resultSet.connection.createStringData();
						accessor.setString(s);
						return accessor;
					}
				}
				// Before major version 9 the server's first two columns are swapped: column 1
				// reads 2 and column 2 reads 1.
				if (((SQLServerImplConnection) super.resultSet.connection).versionInfo.getMajorVersion() < 9) {
					column = 3 - column;
				}
				columnInfo = session.getColumn(column, requestedType);
				break;
			default:
				break;
		}
		// Every case that breaks out of the switch ends here with the session's value for the
		// possibly shifted column.
		accessor = columnInfo.value;
		return accessor;
	}
}

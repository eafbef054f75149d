package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserverbase.BaseData;

/**
 * Reads each row straight from the stream, so columns must be requested in increasing order.
 */
public class SequentialRowAccessor extends TdsBaseAccessor {
	SequentialRowAccessor() {
			kind = 3;
	}
	/**
	 * Gets the kind of accessor
	 * 
	 * @return int - the accessor kind
	 */ 
	@Override
	public int getKind() {
		return kind;
	}
	@Override
	public BaseData getAccessor(int column, int requestedType) throws SQLException {
            		BaseData returnVal = null;
            		TdsColumn columnInfo = null;
            		// column is 1-based, and currentColumn is the 0-based index of the next unread
            		// column. Columns in between are consumed with skipData.
            		while (column > session.currentColumn + 1) {
            			int priorColumn = session.currentColumn;
                		TdsColumn priorInfo = session.columns[priorColumn];
            			// The null flag for index i is bit (i & 7) of byte i >> 3. For example,
            			// index 10 is bit 2 of byte 1. Null columns have no bytes to skip.
            			int tag = session.nullBitmap[priorColumn >> 3];
		    			if (tag != 0 && (tag & 1 << (priorColumn & 7)) != 0) {
            				// null column, nothing to skip
            			}
            			else {	 
            				priorInfo.transfer.skipData(session);
                    	} 
            			session.currentColumn++;
            	} 
            	int curColumn = session.currentColumn;
            	columnInfo = session.columns[curColumn];
				returnVal = columnInfo.value;
            	int tag = session.nullBitmap[curColumn >> 3];
  			    		if (tag != 0 && (tag & 1 << (curColumn & 7)) != 0) {
            		// the column is null
            			returnVal.setNull();
            	}
            		else {	 
            		// When a copier is present it builds the returned value. Otherwise the
            		// column's own value is filled in place.
            		if (columnInfo.copier != null) {
            			returnVal = columnInfo.copier.readValue(session, requestedType);
            		} else {
            			columnInfo.transfer.readData(session);
            		} 
            	}
            	session.currentColumn++;
            	return returnVal;
	}
}

package gartetec.jdbc.sqlserver.tds;

import gartetec.jdbc.sqlserver.SessionState;
import gartetec.jdbc.sqlserver.TdsTypeInfo;
import gartetec.jdbc.sqlserverbase.CellValue;

/**
 * A request whose reply may carry a return value and output parameters.
 */
public abstract class TdsResultHandler extends TdsSession {

    /**
     * The parameter that takes the procedure's return status.
     */
    CellValue returnValue;
    int parameterMode;

    protected TdsResultHandler(TdsConnection tdsConnection, SessionState sessionState, TdsTypeInfo typeInfo) {
        super(tdsConnection, sessionState, typeInfo);
    }

    /**
     * The parameter takes the return status that the reply carried.
     */
    public void setReturnValue(CellValue returnValue) {
        this.returnValue = returnValue;
        returnValue.value = returnStatus;
    }

    public void setParameterMode(int parameterMode) {
        this.parameterMode = parameterMode;
    }
}

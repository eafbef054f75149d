package gartetec.jdbc.oracle;

import java.sql.SQLException;

import gartetec.jdbc.oracle.net8.Net8Channel;
import gartetec.oracleutil.UtilException;

public abstract class ClosingAction
{
    private static String footprint;
    static ClosingAction noOp;
    static ClosingAction closeAndFlush;
    static ClosingAction closeOnly;
    
    static {
        ClosingAction.footprint = "$Revision: #1 $";
        ClosingAction.noOp = new NoOpAction();
        ClosingAction.closeAndFlush = new CloseAndFlushAction();
        ClosingAction.closeOnly = new CloseOnlyAction();
    }
    
    abstract void release(final Net8Channel channel) throws UtilException, SQLException;
    
    private static class CloseOnlyAction extends ClosingAction
    {
        @Override
        final void release(final Net8Channel channel) throws UtilException, SQLException {
            channel.close();
        }
    }
    
    private static class CloseAndFlushAction extends ClosingAction
    {
        @Override
        final void release(final Net8Channel channel) throws UtilException, SQLException {
            channel.close();
            channel.flush();
        }
    }
    
    private static class NoOpAction extends ClosingAction
    {
        @Override
        final void release(final Net8Channel channel) throws UtilException, SQLException {
        }
    }
}

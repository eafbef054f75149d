/*
 * Defines three shared ways to finish with a Net8Channel: do nothing, close it, or close it and
 * then flush it. Callers pick one of the static instances and call release with the channel, so
 * the choice of cleanup is made by which instance is passed around rather than by flags.
 */
package gartetec.jdbc.oracle;

import java.sql.SQLException;

import gartetec.jdbc.oracle.net8.Net8Channel;
import gartetec.oracleutil.UtilException;

public abstract class ClosingAction
{
    private static String footprint = "$Revision: #1 $";
    static ClosingAction noOp = new NoOpAction();
    static ClosingAction closeAndFlush = new CloseAndFlushAction();
    static ClosingAction closeOnly = new CloseOnlyAction();
    
    /**
     * Implementations hold no fields, so each single static instance can be shared by any number
     * of callers.
     */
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
            // flush runs only after close returns; if close throws, flush is skipped.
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

package gartetec.jdbc.oraclebase;

import java.sql.NClob;

/**
 * An NClob of a connection (its owner).
 */
public class NClobImpl extends ClobWrapper implements NClob {

    public NClobImpl(String text, BaseConnection owner, ExceptionFactory errors) {
        super(text, owner, errors);
    }
}

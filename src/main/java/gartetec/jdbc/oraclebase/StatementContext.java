package gartetec.jdbc.oraclebase;

/**
 * What a value is read for: a statement, with its errors.
 */
public interface StatementContext {

    ExceptionFactory getExceptionFactory();
}

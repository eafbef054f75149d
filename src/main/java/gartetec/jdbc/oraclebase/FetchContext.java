package gartetec.jdbc.oraclebase;

/**
 * What a fetch runs for: the statement whose rows it reads.
 */
public class FetchContext {
}

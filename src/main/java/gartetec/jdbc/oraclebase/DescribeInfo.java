package gartetec.jdbc.oraclebase;

/**
 * The description of a parameter that a value gives before it is sent.
 */
public class DescribeInfo {

    public boolean national;

    public void setNational(boolean national) {
        this.national = national;
    }
}

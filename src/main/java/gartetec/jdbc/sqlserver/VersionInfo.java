package gartetec.jdbc.sqlserver;

/**
 * The versions the server gave at login: the TDS protocol level and the server's major version.
 */
public class VersionInfo {

    private final int tdsVersion;
    private final int majorVersion;

    public VersionInfo(int tdsVersion, int majorVersion) {
        this.tdsVersion = tdsVersion;
        this.majorVersion = majorVersion;
    }

    public int getTdsVersion() {
        return tdsVersion;
    }

    public int getMajorVersion() {
        return majorVersion;
    }
}

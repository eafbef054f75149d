package gartetec.jdbc.db2.drda;

/**
 * Where a statement lives on the server: a section of a package. The section's name is its number in
 * the package; number 0 is no section.
 */
public class SectionInfo {

    public static final String PACKAGE = "DDJC360A";

    public final String rdbName;
    public final String collection;
    public int sectionNumber;

    public SectionInfo(String rdbName, String collection, String sectionName, int expectedFirstColumn, Object token) {
        this.rdbName = rdbName;
        this.collection = collection;
        this.sectionNumber = Integer.parseInt(sectionName);
    }
}

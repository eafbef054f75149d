package gartetec.oracleutil;

import java.util.ArrayList;

/**
 * A list of objects, read by index.
 */
public class ObjectList extends ArrayList<Object> {
}

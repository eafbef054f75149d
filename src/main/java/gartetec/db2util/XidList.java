package gartetec.db2util;

import java.util.ArrayList;

import javax.transaction.xa.Xid;

/**
 * The xids an XA resource keeps track of, such as the suspended ones.
 */
public class XidList extends ArrayList<Xid> {
}

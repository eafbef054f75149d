/*
 * Restores an Oracle data source from a JNDI Reference. Only a Reference whose class name is one
 * of the two data source classes yields an instance; any other input returns null. The named class
 * is built through its no-argument constructor. Each stored address is then passed to set by its
 * type and content.
 */
package gartetec.jdbcx.oracle;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Restores an Oracle data source (OracleDataSource or OracleDataSource40) from its JNDI Reference.
 */
public class OracleDataSourceFactory implements ObjectFactory {

    public Object getObjectInstance(Object object, Name name, Context context, Hashtable<?, ?> environment)
            throws Exception {
        if (!(object instanceof Reference)) {
            return null;
        }
        Reference reference = (Reference) object;
        if (!reference.getClassName().equals(OracleDataSource.class.getName())
                && !reference.getClassName().equals(OracleDataSource40.class.getName())) {
            return null;
        }
        // Loading the stored class name rather than a fixed class keeps the JDBC 4 form when that
        // form was stored.
        OracleDataSource dataSource = (OracleDataSource) Class.forName(reference.getClassName())
                .getDeclaredConstructor().newInstance();
        for (Enumeration<RefAddr> addresses = reference.getAll(); addresses.hasMoreElements(); ) {
            RefAddr address = addresses.nextElement();
            dataSource.set(address.getType(), address.getContent());
        }
        return dataSource;
    }
}

/*
 * Rebuilds a data source from a JNDI Reference and returns null for any other object. It
 * instantiates the class named in the Reference, copies across the properties that the base class
 * recognises, and then lets the subclass load its own.
 */
package gartetec.jdbcx.db2base;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Restores a data source from its Reference: a new instance of the Reference's class with the
 * properties it holds; implLoadProperties restores the subclass's own.
 */
public abstract class BaseDataSourceFactory implements ObjectFactory {

    protected abstract void implLoadProperties(Reference reference, BaseDataSource dataSource);

    public Object getObjectInstance(Object object, Name name, Context context, Hashtable<?, ?> environment)
            throws Exception {
        if (!(object instanceof Reference)) {
            return null;
        }
        Reference reference = (Reference) object;
        // The named class must have an accessible no-argument constructor and must be a
        // BaseDataSource; any other type fails here with a ClassCastException.
        BaseDataSource dataSource = (BaseDataSource) Class.forName(reference.getClassName())
                .getDeclaredConstructor().newInstance();
        for (Enumeration<RefAddr> addresses = reference.getAll(); addresses.hasMoreElements();) {
            RefAddr address = addresses.nextElement();
            // Addresses whose type isBaseProperty rejects are skipped here and left for
            // implLoadProperties to read.
            if (BaseDataSource.isBaseProperty(address.getType())) {
                dataSource.set(address.getType(), address.getContent());
            }
        }
        implLoadProperties(reference, dataSource);
        return dataSource;
    }
}

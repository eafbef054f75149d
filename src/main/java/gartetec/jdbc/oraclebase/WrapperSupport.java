package gartetec.jdbc.oraclebase;

/**
 * Wrapper.isWrapperFor and unwrap for the driver's objects: an object stands for itself.
 */
public class WrapperSupport {

    public static boolean isWrapperFor(Class<?> iface, Object object) {
        return iface.isInstance(object);
    }

    /**
     * null when the object is not of the interface.
     */
    public static Object unwrap(Class<?> iface, Object object) {
        return iface.isInstance(object) ? object : null;
    }
}

package dratalix.jdbc.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls a public method by name, for methods that not every delegate has.
 */
public class DriverUtil {

    /**
     * Calls target's method name: without arguments when arg is null, else the one-argument method that
     * takes arg. The method's own exception is thrown as it is.
     */
    public static Object invokeMethod(Object target, String name, Object arg) throws Exception {
        try {
            if (arg == null) {
                return target.getClass().getMethod(name).invoke(target);
            }
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(arg)) {
                    return method.invoke(target, arg);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}

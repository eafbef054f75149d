package gartetec.sqlserverutil;

/**
 * The native Windows authentication library (SSPI). The driver ships no native library, so loading it
 * always fails and the data source falls back to the user that AuthenticationUtil gives.
 */
public class SspiLibrary {

    public static Object load(String servicePrincipalName, String loadLibraryPath) throws SspiException {
        throw new SspiException("no SSPI library for " + servicePrincipalName + " in " + loadLibraryPath);
    }
}

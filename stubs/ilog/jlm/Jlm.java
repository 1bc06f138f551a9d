/*
 * Stand-in for the licence manager library's entry point, which no registry serves.
 * It checks and grants no licence: it only knows where the keys file is, as the plug-in's
 * keys provider tells it.
 */
package ilog.jlm;

import java.net.URL;

public class Jlm {

    /** Tells where the keys file is; the Eclipse plug-in hands one over when it starts. */
    public interface KeysFileProvider {
        URL getKeysFileLocation();
    }

    private static KeysFileProvider keysFileProvider;
    private static URL propertiesFile;
    private static boolean read;

    public static synchronized void setKeysFileProvider(KeysFileProvider provider) {
        keysFileProvider = provider;
        keysChanged();
    }

    /**
     * The URL of the keys file in use, or null when there is none.
     */
    public static synchronized URL getPropertiesFile() {
        if (!read) {
            propertiesFile = keysFileProvider == null ? null : keysFileProvider.getKeysFileLocation();
            read = true;
        }
        return propertiesFile;
    }

    /**
     * Forgets what was read: the next use reads the location again.
     */
    public static synchronized void keysChanged() {
        read = false;
        propertiesFile = null;
    }
}

package cz.talretro.util;

/**
 * File helpers of the server.
 */
public final class WSFileUtil {

    private WSFileUtil() {
    }

    /**
     * Directory for temporary files: the JVM's <code>java.io.tmpdir</code>.
     */
    public static String getTempPath() {
        return System.getProperty("java.io.tmpdir");
    }
}

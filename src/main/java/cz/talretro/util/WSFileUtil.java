package cz.talretro.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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

    /**
     * Copies the stream into a new temporary file; the caller deletes the file.
     */
    public static File createTempFile(String prefix, String suffix, InputStream data) throws IOException {
        File file = File.createTempFile(prefix, suffix, new File(getTempPath()));
        Files.copy(data, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }
}

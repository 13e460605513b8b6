package cz.talretro.util;

import java.net.URL;
import java.security.CodeSource;

/**
 * Zjisteni operacniho systemu a zpusobu spusteni.
 */
public final class WSOSUtil {

    private WSOSUtil() {
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    /**
     * Trida spustena z vyvojoveho prostredi se nacita z adresare trid, ne z baliku jar.
     */
    public static boolean isRunningFromIDE(Class<?> clazz) {
        CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
        URL location = codeSource != null ? codeSource.getLocation() : null;
        return location != null && location.getPath().endsWith("/");
    }
}

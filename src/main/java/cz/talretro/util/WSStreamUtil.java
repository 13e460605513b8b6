package cz.talretro.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Prace s proudy dat.
 */
public final class WSStreamUtil {

    private WSStreamUtil() {
    }

    /**
     * Precte proud az do konce; proud nezavira.
     */
    public static byte[] readWholeStream(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}

package cz.talretro.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Texty sloupcu (vlastnosti beanu) jazykovych balicku.
 */
public final class WSColumnsBundle {

    private static final Logger LOG = LoggerFactory.getLogger(WSColumnsBundle.class);

    private WSColumnsBundle() {
    }

    /**
     * Nacte vychozi jazykovy balicek na pozadi, aby jej nemusel nacitat az prvni pozadavek.
     */
    public static void runLoaderThread() {
        // Warms the BUNDLES cache. If a request comes first, it loads the bundle itself, still
        // only once.
        Thread loader = new Thread(() -> {
            WSBundle.getDefaultBundle();
            LOG.debug("Vychozi jazykovy balicek nacten");
        }, "WSColumnsBundle-loader");
        // Daemon, so the loader never keeps the JVM from exiting.
        loader.setDaemon(true);
        loader.start();
    }
}

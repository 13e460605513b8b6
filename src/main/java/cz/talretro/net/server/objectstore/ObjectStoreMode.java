package cz.talretro.net.server.objectstore;

/**
 * Lifetime of a stored object: temporary objects live in the temp directory
 * of the store, persistent objects in the persistent directory.
 */
public enum ObjectStoreMode {
    TEMP("temp"),
    PERSISTENT("persistent");

    /**
     * The path segment below data-store, e.g. "temp" for TEMP.
     */
    private final String directoryName;

    ObjectStoreMode(final String directoryName) {
        this.directoryName = directoryName;
    }

    /**
     * Name of the directory (or key prefix segment) below <code>data-store</code>.
     */
    public String getDirectoryName() {
        return directoryName;
    }
}

/*
 * Maps each public temp and persistent operation of the object store onto five abstract hooks that
 * take an ObjectStoreMode, so a subclass implements each storage action once for both modes. The
 * byte-array put overloads wrap the array in a stream, pass its length and delegate to the stream
 * overloads. validateSegment is the shared check that the subclasses call on each path segment
 * before they build or accept a storage path.
 */
package cz.talretro.server.objectstore;

import cz.talretro.net.server.objectstore.ObjectContentReader;
import cz.talretro.net.server.objectstore.ObjectStore;
import cz.talretro.net.server.objectstore.ObjectStoreMode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Template of the object store: validates the <code>objectType</code>,
 * <code>companyName</code> and <code>fileName</code> path segments before they
 * are used in the storage path, so that segments like <code>../../../</code>
 * cannot escape the store root.
 */
abstract class AbstractObjectStore implements ObjectStore {

    @Override
    public String createTempPath(final String objectType, final String companyName, final String fileName) {
        return createPath(ObjectStoreMode.TEMP, objectType, companyName, fileName);
    }

    @Override
    public String createPersistentPath(final String objectType, final String companyName, final String fileName) {
        return createPath(ObjectStoreMode.PERSISTENT, objectType, companyName, fileName);
    }

    @Override
    public void putTemp(final String storagePath, final byte[] data, final String contentType) {
        // The content length passed on is the array length, so a 10-byte array goes to putImpl
        // with contentLength 10.
        putTemp(storagePath, new ByteArrayInputStream(data), data.length, contentType);
    }

    @Override
    public void putTemp(final String storagePath, final InputStream data, final int contentLength, final String contentType) {
        putImpl(ObjectStoreMode.TEMP, storagePath, data, contentLength, contentType);
    }

    @Override
    public <R> R readTemp(final String storagePath, final ObjectContentReader<R> reader) {
        return readImpl(ObjectStoreMode.TEMP, storagePath, reader);
    }

    @Override
    public void deleteTemp(final String storagePath) {
        deleteImpl(ObjectStoreMode.TEMP, storagePath);
    }

    @Override
    public boolean existsTemp(final String storagePath) {
        return existsImpl(ObjectStoreMode.TEMP, storagePath);
    }

    @Override
    public void putPersistent(final String storagePath, final byte[] data, final String contentType) {
        putPersistent(storagePath, new ByteArrayInputStream(data), data.length, contentType);
    }

    @Override
    public void putPersistent(final String storagePath, final InputStream data, final int contentLength, final String contentType) {
        putImpl(ObjectStoreMode.PERSISTENT, storagePath, data, contentLength, contentType);
    }

    @Override
    public <R> R readPersistent(final String storagePath, final ObjectContentReader<R> reader) {
        return readImpl(ObjectStoreMode.PERSISTENT, storagePath, reader);
    }

    @Override
    public void deletePersistent(final String storagePath) {
        deleteImpl(ObjectStoreMode.PERSISTENT, storagePath);
    }

    @Override
    public boolean existsPersistent(final String storagePath) {
        return existsImpl(ObjectStoreMode.PERSISTENT, storagePath);
    }

    /**
     * Both subclasses validate every segment here and return a path that their own resolveSafe
     * accepts for the same mode only, so a path made for TEMP is rejected by the persistent
     * operations.
     */
    protected abstract String createPath(ObjectStoreMode mode, String objectType, String companyName, String fileName);

    /**
     * contentLength travels with the stream because the S3 subclass needs it to build the request
     * body.
     */
    protected abstract void putImpl(ObjectStoreMode mode, String storagePath, InputStream data, int contentLength, String contentType);

    protected abstract <R> R readImpl(ObjectStoreMode mode, String storagePath, ObjectContentReader<R> reader);

    protected abstract void deleteImpl(ObjectStoreMode mode, String storagePath);

    protected abstract boolean existsImpl(ObjectStoreMode mode, String storagePath);

    /**
     * Throws IllegalArgumentException naming the segment when it is null, blank after trimming,
     * contains a slash or backslash, contains '..' anywhere, or holds an ISO control character;
     * otherwise returns normally, and name only labels the error message.
     */
    protected static void validateSegment(final String segment, final String name) {
        // Both slash kinds are rejected, so a segment cannot add a directory level under either
        // separator. '..' is matched as a substring, so 'a..b' and '...' fail as well.
        if (segment == null || segment.trim().isEmpty() || segment.contains("/") || segment.contains("\\") || segment.contains("..")) {
            throw new IllegalArgumentException("Invalid object store path segment " + name + ": " + segment);
        }
        // Control characters are scanned one char at a time, so a name such as 'a<TAB>b' passes
        // the first check but fails here.
        for (int i = 0; i < segment.length(); i++) {
            if (Character.isISOControl(segment.charAt(i))) {
                throw new IllegalArgumentException("Invalid object store path segment " + name + ": " + segment);
            }
        }
    }
}

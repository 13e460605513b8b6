package cz.talretro.net.server.objectstore;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Store of temporary and persistent objects (attachments, generated files) of
 * the companies. A <code>storagePath</code> is made by
 * {@link #createTempPath} or {@link #createPersistentPath} and then passed to
 * the other methods of the same mode. Reading a missing object throws
 * <code>com.sun.jersey.api.NotFoundException</code>.
 */
public interface ObjectStore {

    /**
     * A path serves only the methods of its own mode. A temp path goes to the *Temp methods only.
     */
    String createTempPath(String objectType, String companyName, String fileName);

    String createPersistentPath(String objectType, String companyName, String fileName);

    void putTemp(String storagePath, byte[] data, String contentType);

    /**
     * contentLength is an int, so a streamed object is at most Integer.MAX_VALUE bytes.
     */
    void putTemp(String storagePath, InputStream data, int contentLength, String contentType);

    <R> R readTemp(String storagePath, ObjectContentReader<R> reader);

    void deleteTemp(String storagePath);

    boolean existsTemp(String storagePath);

    void putPersistent(String storagePath, byte[] data, String contentType);

    void putPersistent(String storagePath, InputStream data, int contentLength, String contentType);

    <R> R readPersistent(String storagePath, ObjectContentReader<R> reader);

    void deletePersistent(String storagePath);

    boolean existsPersistent(String storagePath);

    /**
     * Copies the content of a temporary object to <code>out</code>; the stream
     * is left open.
     */
    default void writeTempTo(final String storagePath, final OutputStream out) {
        // The byte count returned by transferTo is discarded. out is not closed here.
        readTemp(storagePath, in -> in.transferTo(out));
    }
}

/*
 * Stores objects as files under a data-store directory, with separate temp and persistent roots
 * chosen by ObjectStoreMode. The first getInstance call builds the only instance from the
 * configuration, and construction resolves the roots, wipes any old temp tree and recreates it.
 * createPath builds an absolute, normalized path under the mode's root. Every put, read, delete
 * and exists call re-resolves the given storagePath through resolveSafe, so a path outside that
 * root is rejected before the filesystem is touched. Temp files and their directories are
 * registered for deletion when the JVM exits.
 */
package cz.talretro.server.objectstore;

import com.sun.jersey.api.NotFoundException;

import cz.talretro.api.objectstore.ObjectStoreConfig;
import cz.talretro.net.server.objectstore.ObjectContentReader;
import cz.talretro.net.server.objectstore.ObjectStoreMode;
import cz.talretro.util.WSFileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ObjectStore} implementation backed by the local filesystem. Objects are
 * kept in the <code>data-store</code> directory under the configured local
 * directory, or under the temp path when none is configured.
 * <p>
 * Directory structure:
 * <pre>
 * <code>
 * data-store/
 *     &lt;temp directory&gt;/
 *         &lt;objectType&gt;/
 *             &lt;companyName&gt;/
 *                 &lt;fileName&gt;
 *     &lt;persistent directory&gt;/
 *         &lt;objectType&gt;/
 *             &lt;companyName&gt;/
 *                 &lt;fileName&gt;
 * </code>
 * </pre>
 * The temp directory is cleared on startup and its content is deleted on exit.
 * The <code>storagePath</code> returned by this store is an absolute path.
 */
public final class LocalFsObjectStore extends AbstractObjectStore {
    private static final Logger LOG = LoggerFactory.getLogger(LocalFsObjectStore.class);

    private static final String DATA_STORE_DIRECTORY = "data-store";

    /**
     * Shared by getInstance and resetInstance, which both synchronize on the class.
     */
    private static LocalFsObjectStore instance;

    private final Path dataStoreDirectory;
    private final Path tempRoot;
    private final Path persistentRoot;

    /**
     * The paths are made absolute and normalized once here, so later startsWith checks compare
     * like with like. initDirectories must run after the three fields are set because it deletes
     * and recreates tempRoot.
     */
    private LocalFsObjectStore(final ObjectStoreConfig config) {
        final Path baseDirectory = resolveBaseDirectory(config);
        this.dataStoreDirectory = baseDirectory.resolve(DATA_STORE_DIRECTORY).toAbsolutePath().normalize();
        this.tempRoot = dataStoreDirectory.resolve(ObjectStoreMode.TEMP.getDirectoryName()).normalize();
        this.persistentRoot = dataStoreDirectory.resolve(ObjectStoreMode.PERSISTENT.getDirectoryName()).normalize();
        initDirectories();
    }

    /**
     * Returns the singleton; the configuration is used only when the instance
     * is created.
     */
    public static synchronized LocalFsObjectStore getInstance(final ObjectStoreConfig config) {
        if (instance == null) {
            instance = new LocalFsObjectStore(config);
        }
        return instance;
    }

    /**
     * Drops the singleton without touching any files. The next getInstance builds a new store,
     * which clears the temp root again.
     */
    static synchronized void resetInstance() {
        instance = null;
    }

    /**
     * A null config, or a missing or blank local directory, falls back to the temp path from
     * WSFileUtil.
     */
    private static Path resolveBaseDirectory(final ObjectStoreConfig config) {
        if (config != null && isNotBlank(config.getLocalDirectory())) {
            return Paths.get(config.getLocalDirectory());
        }
        return Paths.get(WSFileUtil.getTempPath());
    }

    private static boolean isNotBlank(final String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * The data-store directory is created first, then the old temp tree is deleted and an empty
     * temp root recreated, so leftovers from a previous run are gone. Any IOException becomes a
     * RuntimeException naming the directory and the configuration key.
     */
    private void initDirectories() {
        try {
            Files.createDirectories(dataStoreDirectory);
            deleteTempRoot();
            Files.createDirectories(tempRoot);
            // Registered before any file, so under File.deleteOnExit's reverse order the root is
            // deleted after the files and subdirectories that putImpl registers later.
            tempRoot.toFile().deleteOnExit();
        } catch (final IOException e) {
            throw new RuntimeException("Cannot initialize local object store directory " + dataStoreDirectory
                    + " - check permissions or set 'objectStore.localDirectory' to a writable directory", e);
        }
    }

    private void deleteTempRoot() throws IOException {
        // Deletes only when tempRoot lies strictly inside dataStoreDirectory. If the mode
        // directory name normalizes to the store itself or outside it, it throws
        // IllegalStateException instead.
        if (tempRoot.startsWith(dataStoreDirectory) && !tempRoot.equals(dataStoreDirectory)) {
            if (Files.notExists(tempRoot)) {
                return;
            }
            try (Stream<Path> paths = Files.walk(tempRoot)) {
                // Reverse path order puts children before parents, e.g. root/a/f before root/a
                // before root, so each directory is empty when it is deleted. A failure on one
                // path is logged and the walk continues.
                paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                    try {
                        Files.deleteIfExists(path);
                    } catch (IOException e) {
                        LOG.error("Cannot delete temp object store path: {}", path, e);
                    }
                });
            }
            return;
        }
        throw new IllegalStateException("Unsafe temp root: " + tempRoot);
    }

    @Override
    protected String createPath(final ObjectStoreMode mode, final String objectType, final String companyName,
            final String fileName) {
        validateSegment(objectType, "objectType");
        validateSegment(companyName, "companyName");
        validateSegment(fileName, "fileName");
        // Segments are validated first and the normalized result is still checked against the
        // root. For example, TEMP with 'invoice', 'acme' and 'x.pdf' gives the absolute temp root
        // followed by invoice/acme/x.pdf.
        final Path target = getRoot(mode).resolve(objectType).resolve(companyName).resolve(fileName).toAbsolutePath().normalize();
        ensureUnderRoot(mode, target);
        return target.toString();
    }

    @Override
    protected void putImpl(final ObjectStoreMode mode, final String storagePath, final InputStream data,
            final int contentLength, final String contentType) {
        try {
            // The storagePath is re-checked here because callers can pass any string, not only one
            // made by createPath.
            final Path target = resolveSafe(mode, storagePath);
            Files.createDirectories(target.getParent());
            if (ObjectStoreMode.TEMP == mode) {
                // Each directory from the file's parent up to tempRoot is registered before the
                // file, so on exit they are removed after it.
                markTempDirectoriesForDelete(target.getParent());
            }
            // REPLACE_EXISTING makes a put to an existing path overwrite it. Files.copy reads the
            // stream to its end but does not close it.
            Files.copy(data, target, StandardCopyOption.REPLACE_EXISTING);
            if (ObjectStoreMode.TEMP == mode) {
                target.toFile().deleteOnExit();
            }
        } catch (final IOException e) {
            throw new RuntimeException("Cannot store object: " + storagePath, e);
        }
    }

    @Override
    protected <R> R readImpl(final ObjectStoreMode mode, final String storagePath, final ObjectContentReader<R> reader) {
        // The stream is closed after the reader returns or throws. A missing file becomes Jersey's
        // NotFoundException, and other I/O errors become a RuntimeException.
        try (InputStream in = Files.newInputStream(resolveSafe(mode, storagePath))) {
            return reader.read(in);
        } catch (final NoSuchFileException e) {
            throw new NotFoundException();
        } catch (final IOException e) {
            throw new RuntimeException("Cannot read object: " + storagePath, e);
        }
    }

    @Override
    protected void deleteImpl(final ObjectStoreMode mode, final String storagePath) {
        try {
            // Deleting a missing object is not an error, and parent directories are left in place.
            Files.deleteIfExists(resolveSafe(mode, storagePath));
        } catch (final IOException e) {
            throw new RuntimeException("Cannot delete object: " + storagePath, e);
        }
    }

    @Override
    protected boolean existsImpl(final ObjectStoreMode mode, final String storagePath) {
        // An invalid path still throws IllegalArgumentException from resolveSafe rather than
        // returning false.
        return Files.exists(resolveSafe(mode, storagePath));
    }

    /**
     * Resolves the <code>storagePath</code> into the data-store path and ensures
     * it is inside the appropriate temp/persistent root.
     */
    private Path resolveSafe(final ObjectStoreMode mode, final String storagePath) {
        // A relative path is taken as relative to the data-store directory, e.g. the mode
        // directory name followed by a/b/c. Normalizing before the root check removes '..', so the
        // path is judged by where it really points.
        Path target = Paths.get(storagePath).normalize();
        if (!target.isAbsolute()) {
            target = dataStoreDirectory.resolve(target).normalize();
        }
        ensureUnderRoot(mode, target);
        return target;
    }

    private Path getRoot(final ObjectStoreMode mode) {
        return ObjectStoreMode.TEMP == mode ? tempRoot : persistentRoot;
    }

    private void ensureUnderRoot(final ObjectStoreMode mode, final Path target) {
        final Path root = getRoot(mode);
        // Path.startsWith compares whole name elements, so a sibling directory whose name merely
        // begins with the root's name does not pass.
        if (!target.startsWith(root)) {
            throw new IllegalArgumentException("Object store path is outside "
                    + mode.getDirectoryName() + " root: " + target);
        }
    }

    /**
     * Walks upward from the given directory, registering each level for delete-on-exit. It stops
     * after tempRoot itself, or at the first directory outside tempRoot.
     */
    private void markTempDirectoriesForDelete(final Path directory) {
        Path current = directory;
        while (current != null && current.startsWith(tempRoot)) {
            current.toFile().deleteOnExit();
            if (current.equals(tempRoot)) {
                return;
            }
            current = current.getParent();
        }
    }
}

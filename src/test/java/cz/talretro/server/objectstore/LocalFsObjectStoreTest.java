/*
 * Tests the local filesystem ObjectStore built by ObjectStoreFactory from properties that set only
 * objectStore.localDirectory, which must yield a LocalFsObjectStore. Paths are absolute file paths
 * under dir/data-store, split into a temp mode and a persistent mode. The store instance is reset
 * after each test, so each create builds a new one over the fresh temporary directory.
 */
package cz.talretro.server.objectstore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jersey.api.NotFoundException;

import cz.talretro.api.objectstore.ObjectStoreConfig;
import cz.talretro.net.server.objectstore.ObjectStore;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalFsObjectStoreTest {

    @TempDir
    Path dir;

    @AfterEach
    void reset() {
        LocalFsObjectStore.resetInstance();
    }

    private ObjectStore create() {
        final Properties props = new Properties();
        props.setProperty("objectStore.localDirectory", dir.toString());
        return ObjectStoreFactory.create(ObjectStoreConfig.fromProperties(props));
    }

    @Test
    void putReadExistsDeleteTempAndPersistent() {
        final ObjectStore store = create();
        assertTrue(store instanceof LocalFsObjectStore);
        // Worked example: priloha, firma_1 and a.pdf give
        // <dir>/data-store/temp/priloha/firma_1/a.pdf, and persistent paths are built the same
        // way.
        final String temp = store.createTempPath("priloha", "firma_1", "a.pdf");
        final String pers = store.createPersistentPath("priloha", "firma_1", "a.pdf");
        assertEquals(dir.resolve("data-store/temp/priloha/firma_1/a.pdf").toAbsolutePath().toString(), temp);
        assertEquals(dir.resolve("data-store/persistent/priloha/firma_1/a.pdf").toAbsolutePath().toString(), pers);

        store.putTemp(temp, new byte[] {1, 2}, "application/pdf");
        store.putPersistent(pers, new byte[] {3}, "application/pdf");
        assertArrayEquals(new byte[] {1, 2}, store.readTemp(temp, in -> in.readAllBytes()));
        assertArrayEquals(new byte[] {3}, store.readPersistent(pers, in -> in.readAllBytes()));

        store.deleteTemp(temp);
        assertFalse(store.existsTemp(temp));
        assertTrue(store.existsPersistent(pers));
        // Reading a deleted temp object throws Jersey's NotFoundException, while the persistent
        // copy is unaffected.
        assertThrows(NotFoundException.class, () -> store.readTemp(temp, in -> in.readAllBytes()));
        store.deletePersistent(pers);
        assertFalse(store.existsPersistent(pers));
    }

    @Test
    void rejectsEscapingSegmentsAndPathsOfTheOtherMode() {
        final ObjectStore store = create();
        // A ".." segment and a file name containing a slash are rejected. So are a temp path used
        // for a persistent put and a temp path whose "../" parts would lead into the persistent
        // tree.
        assertThrows(IllegalArgumentException.class, () -> store.createTempPath("priloha", "..", "a.pdf"));
        assertThrows(IllegalArgumentException.class, () -> store.createPersistentPath("priloha", "firma_1", "x/a.pdf"));
        final String temp = store.createTempPath("priloha", "firma_1", "a.pdf");
        assertThrows(IllegalArgumentException.class, () -> store.putPersistent(temp, new byte[] {1}, "text/plain"));
        assertThrows(IllegalArgumentException.class, () -> store.existsTemp(temp + "/../../../../persistent/x"));
    }

    @Test
    void startupClearsTempButKeepsPersistent() {
        ObjectStore store = create();
        final String temp = store.createTempPath("priloha", "firma_1", "a.pdf");
        final String pers = store.createPersistentPath("priloha", "firma_1", "a.pdf");
        store.putTemp(temp, new byte[] {1}, "application/pdf");
        store.putPersistent(pers, new byte[] {1}, "application/pdf");
        // Resetting and creating the store again stands in for a restart: the temp object is gone
        // and the persistent one remains.
        LocalFsObjectStore.resetInstance();

        store = create();
        assertFalse(store.existsTemp(temp));
        assertTrue(store.existsPersistent(pers));
    }
}

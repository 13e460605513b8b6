/*
 * Runs S3ObjectStore against s3proxy, which serves an in-memory jclouds blob store with one bucket
 * created in advance. The system property aws.endpointUrlS3 points the AWS SDK at the proxy. Here,
 * keys are bucket-relative strings under data-store/temp or data-store/persistent, not file paths.
 * The store instance is reset after each test, so every create reads its own configuration. The
 * proxy and the property live for the whole class.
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

import java.net.URI;
import java.util.Properties;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the S3 store against s3proxy (in-memory blob store) on 127.0.0.1; the AWS SDK finds it
 * through its own endpoint setting <code>aws.endpointUrlS3</code>.
 */
class S3ObjectStoreTest {

    private static S3Proxy proxy;
    private static BlobStore blobs;

    @BeforeAll
    static void startS3() throws Exception {
        // "transient" is the in-memory jclouds provider. The same credentials are checked by the
        // proxy and handed to the store in create.
        blobs = ContextBuilder.newBuilder("transient").credentials("klic", "tajemstvi")
                .build(BlobStoreContext.class).getBlobStore();
        blobs.createContainerInLocation(null, "doklady");
        // Port 0 picks a free port, which getPort reports once the proxy has started.
        proxy = S3Proxy.builder().blobStore(blobs).endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "klic", "tajemstvi").ignoreUnknownHeaders(true).build();
        proxy.start();
        System.setProperty("aws.endpointUrlS3", "http://127.0.0.1:" + proxy.getPort());
    }

    @AfterAll
    static void stopS3() throws Exception {
        // Clearing the property keeps later test classes from reaching the stopped proxy.
        System.clearProperty("aws.endpointUrlS3");
        proxy.stop();
    }

    @AfterEach
    void reset() {
        S3ObjectStore.resetInstance();
    }

    /**
     * Builds an s3 store from the region, the given bucket, a fixed access key and the given
     * secret key, so tests can vary the bucket and secret.
     */
    private static ObjectStore create(final String bucket, final String secretKey) {
        final Properties props = new Properties();
        props.setProperty("objectStore.type", "s3");
        props.setProperty("objectStore.s3.region", "us-east-1");
        props.setProperty("objectStore.s3.bucket", bucket);
        props.setProperty("objectStore.s3.accessKey", "klic");
        props.setProperty("objectStore.s3.secretKey", secretKey);
        return ObjectStoreFactory.create(ObjectStoreConfig.fromProperties(props));
    }

    @Test
    void putReadExistsDeleteTempAndPersistent() {
        final ObjectStore store = create("doklady", "tajemstvi");
        assertTrue(store instanceof S3ObjectStore);
        final String temp = store.createTempPath("priloha", "firma_1", "a.pdf");
        final String pers = store.createPersistentPath("priloha", "firma_1", "a.pdf");
        assertEquals("data-store/temp/priloha/firma_1/a.pdf", temp);
        assertEquals("data-store/persistent/priloha/firma_1/a.pdf", pers);

        store.putTemp(temp, new byte[] {1, 2}, "application/pdf");
        store.putPersistent(pers, new byte[] {3}, "application/pdf");
        // Checks the backing blob store directly, so the object really lies in the bucket under
        // the same key the store returned.
        assertTrue(blobs.blobExists("doklady", temp));
        assertTrue(store.existsTemp(temp));
        assertArrayEquals(new byte[] {1, 2}, store.readTemp(temp, in -> in.readAllBytes()));
        assertArrayEquals(new byte[] {3}, store.readPersistent(pers, in -> in.readAllBytes()));

        store.deleteTemp(temp);
        store.deletePersistent(pers);
        assertFalse(store.existsTemp(temp));
        assertFalse(store.existsPersistent(pers));
    }

    @Test
    void missingObjectIsNotFound() {
        final ObjectStore store = create("doklady", "tajemstvi");
        final String pers = store.createPersistentPath("priloha", "firma_1", "chybi.pdf");
        // A missing key throws the same NotFoundException that the local store throws.
        assertThrows(NotFoundException.class, () -> store.readPersistent(pers, in -> in.readAllBytes()));
    }

    @Test
    void rejectsBadSegmentsAndKeysOutsideTheMode() {
        final ObjectStore store = create("doklady", "tajemstvi");
        assertThrows(IllegalArgumentException.class, () -> store.createTempPath("priloha", "firma_1", "x/a.pdf"));
        assertThrows(IllegalArgumentException.class, () -> store.createPersistentPath("..", "firma_1", "a.pdf"));
        // A key with an extra path level and a temp key passed to a persistent check are both
        // refused before any request is sent.
        assertThrows(IllegalArgumentException.class, () -> store.existsTemp("data-store/temp/priloha/firma_1/x/a.pdf"));
        assertThrows(IllegalArgumentException.class, () -> store.existsPersistent("data-store/temp/priloha/firma_1/a.pdf"));
    }

    @Test
    void configNeedsBucketAndBothKeysOrNone() {
        // A blank bucket counts as missing, and the message names objectStore.s3.bucket. An empty
        // secret next to a set access key fails as well.
        final IllegalStateException noBucket = assertThrows(IllegalStateException.class, () -> create(" ", "tajemstvi"));
        assertTrue(noBucket.getMessage().contains("objectStore.s3.bucket"));
        assertThrows(IllegalStateException.class, () -> create("doklady", ""));
    }
}

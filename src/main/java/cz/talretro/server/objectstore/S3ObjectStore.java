/*
 * Keeps objects in one S3 bucket under string keys built from a data-store prefix, the mode's
 * directory name and three validated segments. The first getInstance call validates the region,
 * bucket and credential settings and builds the single instance. Its S3Client serves every call
 * until resetInstance closes it. Every put, read, delete and exists call checks the key with
 * resolveSafe against the mode's prefix before any request is sent. A missing object surfaces as
 * NotFoundException on read and as false from exists.
 */
package cz.talretro.server.objectstore;

import com.sun.jersey.api.NotFoundException;

import cz.talretro.api.objectstore.ObjectStoreConfig;
import cz.talretro.net.server.objectstore.ObjectContentReader;
import cz.talretro.net.server.objectstore.ObjectStoreMode;
import cz.talretro.util.WSStringUtils;

import java.io.IOException;
import java.io.InputStream;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;

/**
 * {@link ObjectStore} implementation backed by S3 API. Objects are kept as S3
 * objects in the configured bucket. When no access/secret key is configured,
 * credentials are taken from the environment.
 * <p>
 * Bucket object structure:
 * <pre>
 * <code>
 * data-store/&lt;temp or persistent directory&gt;/&lt;objectType&gt;/&lt;companyName&gt;/&lt;fileName&gt;
 * </code>
 * </pre>
 */
public final class S3ObjectStore extends AbstractObjectStore {

    /**
     * The trailing slash lets keys join the mode directory name without another separator.
     */
    private static final String DATA_STORE_PREFIX = "data-store/";

    private static S3ObjectStore instance;

    private final S3Client s3Client;
    private final String bucket;

    /**
     * validateConfig runs before the client is built, so a bad configuration fails without
     * creating one.
     */
    private S3ObjectStore(final ObjectStoreConfig config) {
        validateConfig(config);
        bucket = config.getS3Bucket();
        final S3ClientBuilder clientBuilder = S3Client.builder().region(Region.of(config.getS3Region()));
        // Static credentials are set only when a key is configured. validateConfig has already
        // ensured that both are present in that case; otherwise the SDK's default credential
        // provider chain applies.
        if (WSStringUtils.isNotBlank(config.getS3AccessKey()) || WSStringUtils.isNotBlank(config.getS3SecretKey())) {
            clientBuilder.credentialsProvider(
                    StaticCredentialsProvider.create(AwsBasicCredentials.create(config.getS3AccessKey(), config.getS3SecretKey())));
        }
        s3Client = clientBuilder.build();
    }

    private static void validateConfig(final ObjectStoreConfig config) {
        requireProperty(config.getS3Region(), "objectStore.s3.region");
        requireProperty(config.getS3Bucket(), "objectStore.s3.bucket");
        requireBothCredentialsOrNone(config);
    }

    private static void requireBothCredentialsOrNone(final ObjectStoreConfig config) {
        // Compares the two blank checks, so it throws when exactly one of the access key and
        // secret key is set, while both or neither pass.
        if (WSStringUtils.isNotBlank(config.getS3AccessKey()) != WSStringUtils.isNotBlank(config.getS3SecretKey())) {
            throw new IllegalStateException("Both 'objectStore.s3.accessKey' and 'objectStore.s3.secretKey' must be"
                    + " configured, or neither (credentials are then taken from the environment)");
        }
    }

    private static void requireProperty(final String value, final String property) {
        // Null and whitespace-only values both count as missing.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalStateException("Object store type is S3, but required property '" + property + "' is not configured");
        }
    }

    /**
     * Returns the singleton; the configuration is used only when the instance
     * is created.
     */
    public static synchronized S3ObjectStore getInstance(final ObjectStoreConfig config) {
        if (instance == null) {
            instance = new S3ObjectStore(config);
        }
        return instance;
    }

    /**
     * Closes the S3 client of the current instance and drops the singleton.
     */
    static synchronized void resetInstance() {
        // Closing releases the client's resources. The next getInstance creates a fresh client
        // from whatever config it is given.
        if (instance != null) {
            instance.s3Client.close();
        }
        instance = null;
    }

    @Override
    protected String createPath(final ObjectStoreMode mode, final String objectType, final String companyName,
            final String fileName) {
        validateSegment(objectType, "objectType");
        validateSegment(companyName, "companyName");
        validateSegment(fileName, "fileName");
        // No normalization is needed because the segments cannot contain '/' or '..'. For example,
        // PERSISTENT with 'invoice', 'acme' and 'x.pdf' gives data-store/, the persistent
        // directory name, then /invoice/acme/x.pdf.
        return DATA_STORE_PREFIX + mode.getDirectoryName() + "/" + objectType + "/" + companyName + "/" + fileName;
    }

    @Override
    protected void putImpl(final ObjectStoreMode mode, final String storagePath, final InputStream data, final int contentLength,
            final String contentType) {
        final PutObjectRequest request = PutObjectRequest.builder()
                .bucket(bucket)
                .key(resolveSafe(mode, storagePath))
                .contentType(contentType)
                .build();
        // RequestBody.fromInputStream needs the length up front, which is why contentLength is
        // carried through from the abstract put methods.
        s3Client.putObject(request, RequestBody.fromInputStream(data, contentLength));
    }

    @Override
    protected <R> R readImpl(final ObjectStoreMode mode, final String storagePath, final ObjectContentReader<R> reader) {
        final GetObjectRequest request = GetObjectRequest.builder()
                .bucket(bucket)
                .key(resolveSafe(mode, storagePath))
                .build();
        // The response stream is closed once the reader returns or throws.
        try (ResponseInputStream<GetObjectResponse> in = s3Client.getObject(request)) {
            return reader.read(in);
        } catch (final NoSuchKeyException e) {
            throw new NotFoundException();
        } catch (final S3Exception e) {
            if (e.statusCode() == 404) {
                throw new NotFoundException();
            }
            throw e;
        } catch (final IOException e) {
            throw new RuntimeException("Cannot read object: " + storagePath, e);
        }
    }

    @Override
    protected void deleteImpl(final ObjectStoreMode mode, final String storagePath) {
        final DeleteObjectRequest request = DeleteObjectRequest.builder()
                .bucket(bucket)
                .key(resolveSafe(mode, storagePath))
                .build();
        // The response is not inspected, so only exceptions from the client report a failure.
        s3Client.deleteObject(request);
    }

    @Override
    protected boolean existsImpl(final ObjectStoreMode mode, final String storagePath) {
        try {
            final HeadObjectRequest request = HeadObjectRequest.builder()
                    .bucket(bucket)
                    .key(resolveSafe(mode, storagePath))
                    .build();
            // A HEAD request fetches only metadata, so existence is tested without downloading the
            // object body.
            s3Client.headObject(request);
            return true;
        } catch (final NoSuchKeyException e) {
            return false;
        } catch (final S3Exception e) {
            // A 404 arriving as a generic S3Exception also means absent. Other statuses, such as
            // 403, are rethrown rather than reported as false.
            if (e.statusCode() == 404) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Validates the <code>storagePath</code>: it must lie under the prefix of
     * the given mode and consist of exactly three valid segments.
     */
    private String resolveSafe(final ObjectStoreMode mode, final String storagePath) {
        // The prefix ends with '/', so a key under a directory whose name merely begins with this
        // mode's name is rejected.
        final String expectedPrefix = DATA_STORE_PREFIX + mode.getDirectoryName() + "/";
        if (storagePath == null || !storagePath.startsWith(expectedPrefix)) {
            throw new IllegalArgumentException("Object store path is outside " + mode.getDirectoryName() + " root: " + storagePath);
        }
        // For example, data-store/, the mode directory, then invoice/acme/x.pdf leaves
        // invoice/acme/x.pdf, which splits into three segments. An extra level gives four segments
        // and is rejected. An empty part from '//' passes the count but fails validateSegment as
        // blank.
        final String[] segments = storagePath.substring(expectedPrefix.length()).split("/");
        if (segments.length != 3) {
            throw new IllegalArgumentException("Invalid object store path: " + storagePath);
        }
        validateSegment(segments[0], "objectType");
        validateSegment(segments[1], "companyName");
        validateSegment(segments[2], "fileName");
        // The key is returned unchanged, because validation only decides whether it may be used.
        return storagePath;
    }
}

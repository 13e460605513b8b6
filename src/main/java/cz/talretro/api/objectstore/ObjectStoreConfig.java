package cz.talretro.api.objectstore;

import java.util.Locale;
import java.util.Properties;

/**
 * Settings of the object store, read from the server configuration file:
 * <pre>
 * objectStore.type            = LOCAL (default) or S3
 * objectStore.localDirectory  = base directory of the local store (default: the temp directory)
 * objectStore.s3.region       = region of the bucket (S3 only)
 * objectStore.s3.bucket       = bucket name (S3 only)
 * objectStore.s3.accessKey    = access key (S3, optional together with secretKey)
 * objectStore.s3.secretKey    = secret key (S3, optional together with accessKey)
 * </pre>
 * Without the two keys the S3 credentials (and the endpoint, for example
 * <code>AWS_ENDPOINT_URL_S3</code>) come from the AWS SDK's own settings.
 */
public final class ObjectStoreConfig {

    /**
     * Where the objects are kept.
     */
    public enum Type {
        LOCAL,
        S3
    }

    /**
     * Only type is never null. Every other field is null when its key is missing or blank, and
     * none of the S3 fields is required here even when type is S3.
     */
    private final Type type;
    private final String localDirectory;
    private final String s3Region;
    private final String s3Bucket;
    private final String s3AccessKey;
    private final String s3SecretKey;

    private ObjectStoreConfig(final Type type, final String localDirectory, final String s3Region, final String s3Bucket,
            final String s3AccessKey, final String s3SecretKey) {
        this.type = type;
        this.localDirectory = localDirectory;
        this.s3Region = s3Region;
        this.s3Bucket = s3Bucket;
        this.s3AccessKey = s3AccessKey;
        this.s3SecretKey = s3SecretKey;
    }

    /**
     * Reads the <code>objectStore.*</code> keys; a missing or blank type is
     * {@link Type#LOCAL}, an unknown one is an IllegalArgumentException.
     */
    public static ObjectStoreConfig fromProperties(final Properties props) {
        final String type = get(props, "objectStore.type");
        // Upper-casing lets the value be in any case, so 's3' and 'S3' both give S3; an unknown
        // name such as 'ftp' makes valueOf throw IllegalArgumentException. Locale.ROOT keeps the
        // upper-casing independent of the default locale, where for example Turkish rules map 'i'
        // to a dotted capital.
        return new ObjectStoreConfig(type == null ? Type.LOCAL : Type.valueOf(type.toUpperCase(Locale.ROOT)),
                get(props, "objectStore.localDirectory"),
                get(props, "objectStore.s3.region"),
                get(props, "objectStore.s3.bucket"),
                get(props, "objectStore.s3.accessKey"),
                get(props, "objectStore.s3.secretKey"));
    }

    private static String get(final Properties props, final String key) {
        final String value = props.getProperty(key);
        // Values are trimmed and blank counts as missing. So 'objectStore.type =   ' gives LOCAL,
        // and a blank bucket gives null instead of an empty name.
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    public Type getType() {
        return type;
    }

    public String getLocalDirectory() {
        return localDirectory;
    }

    public String getS3Region() {
        return s3Region;
    }

    public String getS3Bucket() {
        return s3Bucket;
    }

    public String getS3AccessKey() {
        return s3AccessKey;
    }

    public String getS3SecretKey() {
        return s3SecretKey;
    }
}

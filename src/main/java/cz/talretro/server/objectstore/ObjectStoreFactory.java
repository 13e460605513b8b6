package cz.talretro.server.objectstore;

import cz.talretro.api.objectstore.ObjectStoreConfig;
import cz.talretro.net.server.objectstore.ObjectStore;

/**
 * Creates the configured {@link ObjectStore} implementation. A singleton is
 * kept per implementation type by the implementation itself.
 */
public final class ObjectStoreFactory {

    private ObjectStoreFactory() {
    }

    public static ObjectStore create(final ObjectStoreConfig config) {
        // Only type S3 selects S3; any other type, including null, gives the local filesystem
        // store.
        if (ObjectStoreConfig.Type.S3 == config.getType()) {
            return S3ObjectStore.getInstance(config);
        }
        return LocalFsObjectStore.getInstance(config);
    }
}

package cz.talretro.net.server.objectstore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the content of a stored object. The stream is opened and closed by
 * the store; the reader only consumes it.
 *
 * @param <R> result of the reading
 */
@FunctionalInterface
public interface ObjectContentReader<R> {

    /**
     * Must not close in; the store opens and closes it.
     */
    R read(InputStream in) throws IOException;
}

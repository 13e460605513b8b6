package cz.talretro.net.server.services.data;

import java.net.URI;

/**
 * Result of a request for a record addressed by an external id: the record lives at another
 * URL, and the resource answers "301 Moved Permanently" with that URL.
 */
public class PermanentlyMoved {

    private final URI location;

    /**
     * The location is kept as given; it is not checked or resolved against the request URL.
     */
    public PermanentlyMoved(URI location) {
        this.location = location;
    }

    /**
     * @return the URL the client is sent to
     */
    public URI getLocation() {
        return location;
    }
}

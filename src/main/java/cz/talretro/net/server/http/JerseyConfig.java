package cz.talretro.net.server.http;

import javax.ws.rs.core.MediaType;

/**
 * Media types of the REST layer beyond those of {@link MediaType}.
 */
public final class JerseyConfig {

    /** Result handed over as Java objects, not serialized (data type "object"). */
    public static final MediaType TYPE_JOBJ_TYPE = new MediaType("application", "x-java-object");

    /**
     * Holds constants only and is never instantiated.
     */
    private JerseyConfig() {
    }
}

package cz.talretro.api;

/**
 * Argumenty volani helperu evidence: kontext pozadavku a pripona, ktera se pridava k URL
 * generovanym ve vystupu (napr. {@code ".xml"}, aby odkazy vedly na stejny format).
 */
public class RequestArgs {

    private final RequestContext requestContext;
    private final String urlSuffix;

    /**
     * Argumenty bez pripony URL.
     */
    public RequestArgs(final RequestContext requestContext) {
        // Uses an empty suffix rather than null, so with this constructor getUrlSuffix does not
        // return null.
        this(requestContext, "");
    }

    public RequestArgs(final RequestContext requestContext, final String urlSuffix) {
        this.requestContext = requestContext;
        // Stored as given; a null suffix is kept as null.
        this.urlSuffix = urlSuffix;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public String getUrlSuffix() {
        return urlSuffix;
    }
}

package cz.talretro.net.server.services;

import cz.talretro.net.server.services.authn.AuthnHelper;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * URL building shared by the evidence resources.
 */
public final class EvidenceResourceAccessor {

    private EvidenceResourceAccessor() {
    }

    /**
     * The URL of the current request with the record segment {@code param} after
     * {@code evidencePrefix} replaced by {@code id}; query parameters and format suffix are kept.
     * For example "/c/demo/adresar/code:ABC.xml?detail=full" with id "12" gives
     * "/c/demo/adresar/12.xml?detail=full".
     *
     * @param evidencePrefix URL-encoded "/c/{company}/{evidence}/"
     */
    public static URI buildRedirectUri(UriInfo uriInfo, String evidencePrefix, String param, String id) {
        // A format suffix stays in the path, so the record segment and its suffix remain apart,
        // e.g. "code:ABC.xml" becomes "12.xml".
        URI requestUri = uriInfo.getRequestUri();
        // Compared decoded, so it does not matter which characters the client escaped.
        String path = AuthnHelper.urlDecode(requestUri.getRawPath());
        String prefix = AuthnHelper.urlDecode(evidencePrefix);
        // Replaces every occurrence of prefix + param, not only the first. When the path does not
        // contain it, the request URL comes back unchanged.
        String newPath = path.replace(prefix + param, prefix + id);
        // Only the path is replaced; the query and the rest of the request URI are kept from
        // fromUri.
        return UriBuilder.fromUri(requestUri).replacePath(newPath).build();
    }
}

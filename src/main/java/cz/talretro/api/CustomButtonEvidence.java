package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.net.URI;
import java.util.List;

import javax.ws.rs.core.StreamingOutput;

/**
 * Evidence uzivatelskych tlacitek: cilove odkazy a docasne objekty tlacitek.
 */
public interface CustomButtonEvidence {
    /**
     * The URL is built against baseUri and the given record ids.
     */
    String generateUrl(RequestArgs requestArgs, int customButtonId, List<Integer> objectIds, String callerUrl,
            URI baseUri) throws WSBusinessException;

    TempObjectResult downloadTempObject(RequestArgs requestArgs, String storageKey) throws WSBusinessException;

    int deleteExpiredTempObjects(RequestArgs requestArgs) throws WSBusinessException;

    /**
     * Obsah docasneho objektu k odeslani: zapisuje se teprve pri odesilani odpovedi.
     */
    final class TempObjectResult {
        /**
         * JAX-RS calls this only while writing the response body, after downloadTempObject has
         * returned. Errors while reading the content surface then, not in that call.
         */
        public final StreamingOutput content;
        public final String contentType;

        public TempObjectResult(StreamingOutput content, String contentType) {
            this.content = content;
            this.contentType = contentType;
        }
    }
}

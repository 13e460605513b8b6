package cz.talretro.net.server.http.error;

import cz.talretro.util.WSUtils;

/**
 * Pozadavek odmitnuty obchodni logikou se zpravou pro uzivatele (HTTP 400).
 */
public class LocalizedBusinessException extends HttpErrorException {

    private static final long serialVersionUID = 1L;

    /**
     * @param messageKey klic zpravy v jazykovem balicku
     * @param fallback   zprava pro uzivatele, znacky {@code %p} nahradi parametry
     */
    public LocalizedBusinessException(String messageKey, String fallback, Object[] params) {
        // The response message is the fallback with its %p marks replaced by params.
        super(400, WSUtils.formatMessage(fallback, params));
    }
}

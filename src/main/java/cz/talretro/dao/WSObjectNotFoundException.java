package cz.talretro.dao;

import cz.talretro.util.WSUtils;

/**
 * Hledany zaznam neexistuje (HTTP 404).
 */
public class WSObjectNotFoundException extends WSDaoException {

    private static final long serialVersionUID = 1L;

    /**
     * Zprava "Objekt [trida; id] nenalezen.".
     *
     * @param id          hledany identifikator (ID, kod, filtr...)
     * @param voClassName nazev tridy hledaneho objektu
     */
    public WSObjectNotFoundException(Object id, String voClassName) {
        // The %p markers are filled in order: class name first, then id.
        super(WSUtils.formatMessage("Objekt [%p; %p] nenalezen.", voClassName, id));
    }

    /**
     * @param messageKey klic zpravy v jazykovem balicku
     * @param fallback   zprava pro uzivatele, znacky {@code %p} nahradi parametry
     */
    public WSObjectNotFoundException(Object id, String voClassName, String messageKey, String fallback,
            Object... params) {
        super(WSUtils.formatMessage(fallback, params));
    }

    /**
     * @throws WSObjectNotFoundException kdyz objekt nalezen nebyl ({@code null})
     */
    public static void throwIfNull(Object vo, Object id, String voClassName) throws WSObjectNotFoundException {
        // Only null counts as not found.
        if (vo == null) {
            throw new WSObjectNotFoundException(id, voClassName);
        }
    }

    /**
     * @return HTTP status, kterym REST vrstva odpovi
     */
    public int getStatus() {
        // The status is 404 whichever constructor built the exception.
        return 404;
    }
}

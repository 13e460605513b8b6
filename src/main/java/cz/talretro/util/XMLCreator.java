package cz.talretro.util;

import cz.talretro.service.WSBusinessException;

/**
 * Tvorba XML dokumentu pro uredni podani.
 */
public final class XMLCreator {

    /**
     * Only a holder for nested types.
     */
    private XMLCreator() {
    }

    /**
     * Dokument nelze sestavit, protoze data pro nej nejsou uplna nebo spravna; zprava je pro
     * uzivatele.
     */
    public static class XmlBusinessException extends WSBusinessException {

        private static final long serialVersionUID = 1L;

        /**
         * The message reaches the user as it is, so it must be readable.
         */
        public XmlBusinessException(String message) {
            super(message);
        }
    }
}

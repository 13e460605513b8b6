package cz.talretro.xml;

import cz.talretro.util.WSUtils;

/**
 * Uzivatelska XSLT transformace pouziva rozsireni, ktere neni povolene. Nese klic, vychozi text
 * a parametry zpravy, aby ji volajici prelozil do jazyka uzivatele.
 */
public class XsltExtensionDeniedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String klic;
    private final String fallback;
    private final Object[] parametry;

    public XsltExtensionDeniedException(String klic, String fallback, Object... parametry) {
        // The message is formatted from the fallback text right away, so getMessage is readable
        // even when nobody translates the key.
        super(WSUtils.formatMessage(fallback, parametry));
        this.klic = klic;
        this.fallback = fallback;
        // The array is stored as passed and returned as the same array by getParametry.
        this.parametry = parametry;
    }

    public String getKlic() {
        return klic;
    }

    public String getFallback() {
        return fallback;
    }

    public Object[] getParametry() {
        return parametry;
    }
}

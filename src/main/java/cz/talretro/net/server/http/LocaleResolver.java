package cz.talretro.net.server.http;

import cz.talretro.net.server.HttpCurrentRequest;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Language of a request.
 */
public final class LocaleResolver {

    /** Language when the request names none. */
    public static final Locale DEFAULT_LOCALE = new Locale("cs");

    private LocaleResolver() {
    }

    /**
     * @param langCode language asked for explicitly (e.g. a "lang" parameter), or null
     * @return the language asked for; without one the first language of the current request's
     *         Accept-Language header; without that Czech
     */
    public static Locale getLocale(String langCode) {
        // An empty code counts as none, so "lang=" falls back to the header.
        if (langCode != null && !langCode.isEmpty()) {
            return new Locale(langCode);
        }
        HttpServletRequest request = HttpCurrentRequest.getCurrentRequest();
        // The header is checked first because getLocale() without it returns the server's default
        // locale, not Czech.
        if (request != null && request.getHeader("Accept-Language") != null) {
            return request.getLocale();
        }
        return DEFAULT_LOCALE;
    }
}

package cz.talretro.util;

import java.util.regex.Pattern;

/**
 * Kody hlaseni v textech zprav. Kod se vklada na zacatek textu jako {@code [kod] }, aby klient
 * poznal druh chyby bez ohledu na jazyk textu.
 */
public final class WSTranslationUtil {

    /** Kod hlaseni na zacatku textu nebo radku. */
    private static final Pattern MESSAGE_CODE = Pattern.compile("(?m)^\\[[A-Za-z0-9_.-]+\\] ?");

    /** Nevyplnena znacka parametru zpravy. */
    private static final String PARAM_MARKER = "%p";

    private WSTranslationUtil() {
    }

    /**
     * @return text s kodem hlaseni na zacatku
     */
    public static String insertMessageCode(String code, String message) {
        return "[" + code + "] " + message;
    }

    /**
     * @return text bez kodu hlaseni a bez nevyplnenych znacek parametru; null pro null
     */
    public static String removeMessageCodesAndMarkers(String message) {
        if (message == null) {
            return null;
        }
        return MESSAGE_CODE.matcher(message).replaceAll("").replace(PARAM_MARKER, "").trim();
    }
}

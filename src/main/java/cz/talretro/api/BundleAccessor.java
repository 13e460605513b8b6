package cz.talretro.api;

/**
 * Pristup k textum jazykoveho balicku. Text se hleda podle klice; kdyz jej balicek nema, pouzije
 * se vychozi text volajiciho. Parametry se dosazuji postupne za znacky {@code %p}.
 */
public abstract class BundleAccessor {

    private static final String PARAM_MARK = "%p";

    /**
     * @return text klice v balicku, nebo {@code null}, kdyz jej balicek nema
     */
    protected abstract String getBundleText(String key);

    public String getMessage(String key, String defaultText, Object... params) {
        // A null key skips the bundle and goes straight to the caller's default text.
        String text = key != null ? getBundleText(key) : null;
        if (text == null) {
            text = defaultText;
        }
        // Without parameters the text is returned unchanged, so any "%p" stays in it. The result
        // is null when neither the bundle nor the caller has a text.
        if (text == null || params == null || params.length == 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int from = 0;
        for (Object param : params) {
            // Surplus parameters are dropped and surplus marks stay literal. For example, "Row %p
            // of %p" with the single parameter 3 gives "Row 3 of %p".
            int idx = text.indexOf(PARAM_MARK, from);
            if (idx < 0) {
                break;
            }
            // A null parameter is written as "null".
            sb.append(text, from, idx).append(param);
            from = idx + PARAM_MARK.length();
        }
        return sb.append(text, from, text.length()).toString();
    }
}

package cz.talretro.service;

import cz.talretro.config.WSBundle;

/**
 * Business logic that can localize its texts: messages, labels and dial (list of values) texts
 * in the language of the logged user.
 *
 * @param <T> type of the value object the business logic works with
 */
public interface WSLocalizedBL<T> {

    /**
     * Localized message. Each {@code %p} in the text is replaced by the next parameter.
     *
     * @param key message key
     * @param defaultText text used when the key has no translation
     * @param params values for the {@code %p} placeholders
     * @return localized message
     */
    String getMessage(String key, String defaultText, Object... params);

    /**
     * Localized label text with {@code %p} placeholders replaced by the parameters.
     *
     * @param key label key
     * @param defaultText text used when the key has no translation
     * @param params values for the {@code %p} placeholders
     * @return localized label
     */
    String getLabelTitle(String key, String defaultText, Object... params);

    /**
     * @param key label key
     * @return localized label text
     */
    String getLabelText(String key);

    /**
     * @param key key of a dial (list of values) item, e.g. {@code statusDoplnku.aktivni}
     * @return localized text of the item; a text starting with {@code #} when the key has no
     *         translation
     */
    String getDialText(String key);

    /**
     * @return bundle of texts in the language of the logged user
     */
    WSBundle getBundle();
}

package cz.talretro.service.impl;

/**
 * Business layer that gives texts in the user's language, as helpers pass it around to build
 * their messages.
 */
public interface WSLocalizedBLImpl {

    /**
     * @return the text of {@code key} in the user's language (or {@code defaultText}) with each
     *         {@code %p} replaced by the next parameter
     */
    String getMessage(String key, String defaultText, Object... params);
}

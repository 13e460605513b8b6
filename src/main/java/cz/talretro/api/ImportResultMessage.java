package cz.talretro.api;

/**
 * An error or warning of an import: the message, and where known the item it is about, the value
 * that was given, a numeric code and the path of the item in the input.
 */
public class ImportResultMessage {

    public final String forItem;
    public final String value;
    public final String message;
    /**
     * A real code should not be 0, since 0 stands for no code.
     */
    public final int code;
    public final String path;

    public ImportResultMessage(String message) {
        // A message with no item, value or path; code 0 means no code.
        this(null, null, message, 0, null);
    }

    /**
     * @param forItem the item (property or parameter) the message is about
     * @param value   the value given for it
     * @param message the message
     * @param code    numeric code of the message, 0 for none
     * @param path    path of the item in the input, null when unknown
     */
    public ImportResultMessage(String forItem, String value, String message, int code, String path) {
        this.forItem = forItem;
        this.value = value;
        this.message = message;
        this.code = code;
        this.path = path;
    }
}

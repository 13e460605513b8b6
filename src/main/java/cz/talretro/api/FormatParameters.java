package cz.talretro.api;

/**
 * Settings of the CSV output: the character encoding, the field delimiter and whether
 * attributes are written as columns of their own.
 */
public class FormatParameters {

    /**
     * Stored as a name, not a Charset, so an unknown name is not caught here.
     */
    private String encoding = "UTF-8";
    /**
     * A char, so the delimiter is always exactly one character.
     */
    private char delimiter = ',';
    /**
     * Off by default: attributes are not written as columns.
     */
    private boolean csvAttributeMode;

    /** Name of the character set of the output; UTF-8 unless the request says otherwise. */
    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /** Field delimiter; a comma unless the request says otherwise. */
    public char getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(char delimiter) {
        this.delimiter = delimiter;
    }

    /** True when the attributes of the values are written as columns too. */
    public boolean isCsvAttributeMode() {
        return csvAttributeMode;
    }

    public void setCsvAttributeMode(boolean csvAttributeMode) {
        this.csvAttributeMode = csvAttributeMode;
    }
}

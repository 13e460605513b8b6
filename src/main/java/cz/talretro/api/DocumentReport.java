package cz.talretro.api;

/** A generated document (PDF, spreadsheet or XML file) with its title. */
public class DocumentReport {

    private final String title;
    private final byte[] data;

    public DocumentReport(String title, byte[] data) {
        this.title = title;
        // The array is stored as given, without a copy, so later changes by the caller show
        // through getData.
        this.data = data;
    }

    /** Title of the document; the file name is made from it. */
    public String getTitle() {
        return title;
    }

    public byte[] getData() {
        return data;
    }
}

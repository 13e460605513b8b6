package cz.talretro.api;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A file returned by the API: its name, content type and data, and whether a browser shows it
 * (inline) or saves it (attachment).
 */
public class FileResult {

    /** How the file is handed to the client (the Content-Disposition header). */
    public enum DispositionType {
        INLINE,
        ATTACHMENT
    }

    public final String fileName;
    public final String contentType;
    /** The data; it can be read once. */
    public final InputStream data;
    /** Length of the data in bytes. */
    public final int length;
    public final DispositionType dispositionType;

    /** A file given by a stream of known length, sent as an attachment. */
    public FileResult(String fileName, String contentType, InputStream data, int length) {
        // The length is taken on trust; it is never checked against what the stream actually
        // holds.
        this(fileName, contentType, data, length, DispositionType.ATTACHMENT);
    }

    /** A file given by its bytes, sent as an attachment. */
    public FileResult(String fileName, String contentType, byte[] data) {
        this(fileName, contentType, data, DispositionType.ATTACHMENT);
    }

    /**
     * Pass INLINE here to let a browser show the file instead of saving it.
     */
    public FileResult(String fileName, String contentType, byte[] data, DispositionType dispositionType) {
        // A null array fails here with NullPointerException; the length always matches the array.
        this(fileName, contentType, new ByteArrayInputStream(data), data.length, dispositionType);
    }

    /**
     * Every public constructor ends here, so this is the only place the fields are set.
     */
    private FileResult(String fileName, String contentType, InputStream data, int length, DispositionType dispositionType) {
        this.fileName = fileName;
        this.contentType = contentType;
        this.data = data;
        this.length = length;
        this.dispositionType = dispositionType;
    }
}

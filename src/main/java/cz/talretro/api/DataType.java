package cz.talretro.api;

import javax.ws.rs.core.MediaType;

/**
 * Formats of the API: what a request asks for with the URL suffix and what an import reads. Each
 * format knows its content type and the file suffix of a file written in it.
 */
public enum DataType {

    /**
     * A request names a format by its description, not by the constant name. The two differ for
     * icalendar ("ical") and vcard ("vcf").
     */
    xml("xml", "application/xml", ".xml"),
    json("json", "application/json", ".json"),
    csv("csv", "text/csv", ".csv"),
    xls("xls", "application/vnd.ms-excel", ".xls"),
    xlsx("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ".xlsx"),
    dbf("dbf", "application/x-dbf", ".dbf"),
    pdf("pdf", "application/pdf", ".pdf"),
    isdoc("isdoc", "application/x-isdoc", ".isdoc"),
    isdocx("isdocx", "application/x-isdocx", ".isdocx"),
    edi("edi", "application/edifact", ".edi"),
    icalendar("ical", "text/calendar", ".ics"),
    vcard("vcf", "text/vcard", ".vcf"),
    rss("rss", "application/rss+xml", ".rss"),
    /** UBL document of the Peppol network. */
    peppol("peppol", "application/xml", ".xml"),
    /** Data signed in a CMS (PKCS #7) envelope. */
    pkcs7("pkcs7", "application/pkcs7-mime", ".p7m"),
    /** The Java object itself, for calls inside the server; it has no file form. */
    object("object", "application/x-java-object", "");

    private final String description;
    private final String contentType;
    private final String suffix;

    DataType(String description, String contentType, String suffix) {
        this.description = description;
        this.contentType = contentType;
        this.suffix = suffix;
    }

    /** Name of the format as a request gives it (the URL suffix or the output parameter). */
    public String getDescription() {
        return description;
    }

    /** MIME type of data in this format. */
    public String getContentType() {
        return contentType;
    }

    /** File suffix with its dot, e.g. ".pdf". */
    public String getSuffix() {
        return suffix;
    }

    /** The content type as a JAX-RS media type. */
    public MediaType toMediaType() {
        // Parsed again on every call. All content types listed are plain type/subtype strings.
        return MediaType.valueOf(contentType);
    }
}

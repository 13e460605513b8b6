package cz.talretro.api;

/**
 * Parameters of a printed report (PDF, or a spreadsheet through a report): which report, in
 * which language, and whether and how the PDF is signed. Null values mean the default report in
 * the user's language, unsigned.
 */
public class ReportParameters {

    private String reportName;
    private String reportLang;
    private String reportSign;
    /**
     * Copy and preview are final and have no setters. Name, language and signing can still be
     * changed after construction.
     */
    private final boolean reportCopy;
    private final boolean reportPreview;

    public ReportParameters() {
        // Null and false throughout: the default report in the user's language, unsigned, neither
        // copy nor preview.
        this(null, null, null, false, false);
    }

    /**
     * @param reportName    id of the report, null for the default one
     * @param reportLang    language code of the report, null for the user's language
     * @param reportSign    signing: null or "false" (no), "true", "single" or "if-possible"
     * @param reportCopy    print marked as a copy
     * @param reportPreview print marked as a preview
     */
    public ReportParameters(String reportName, String reportLang, String reportSign, boolean reportCopy,
            boolean reportPreview) {
        this.reportName = reportName;
        this.reportLang = reportLang;
        this.reportSign = reportSign;
        this.reportCopy = reportCopy;
        this.reportPreview = reportPreview;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getReportLang() {
        return reportLang;
    }

    public void setReportLang(String reportLang) {
        this.reportLang = reportLang;
    }

    public String getReportSign() {
        // The raw text; null is documented to mean the same as "false".
        return reportSign;
    }

    public void setReportSign(String reportSign) {
        this.reportSign = reportSign;
    }

    public boolean isReportCopy() {
        return reportCopy;
    }

    public boolean isReportPreview() {
        return reportPreview;
    }
}

package cz.talretro.reports.impl;

/**
 * Prilohy sestavy s jejim nastavenim: konfigurace, preklady textu a metadata.
 */
public enum CfgReportAttachment {

    /**
     * Each constant maps to one fixed attachment file name.
     */
    CONFIGURATION("configuration.json"),
    LOCALIZATION("localization.json"),
    METADATA("metadata.json");

    private final String fileName;

    CfgReportAttachment(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @return jmeno souboru prilohy
     */
    public String getFileName() {
        return fileName;
    }
}

package cz.talretro.api;

/** A configurable report in short: its name, title and the evidence it prints. */
public class ReportDescriptorSimple {

    public final String name;
    public final String title;
    public final EvidenceType evidenceType;

    /**
     * Values are stored as given; none is checked for null.
     */
    public ReportDescriptorSimple(String name, String title, EvidenceType evidenceType) {
        this.name = name;
        this.title = title;
        this.evidenceType = evidenceType;
    }
}

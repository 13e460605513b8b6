package cz.talretro.api;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Parameters of the XML and JSON export and import: which ids are written, labels, GUI mode,
 * included paths, the XSLT format and its arguments. Flags are false unless the request sets
 * them; the optional values are null.
 */
public class XmlParameters {

    private Set<String> useExtIds;
    private String exportStitkyGroup;
    /**
     * This is boxed but never null, because it starts as FALSE and setAsGui turns null into FALSE.
     */
    private Boolean asGui = Boolean.FALSE;
    /**
     * Unlike asGui, null is kept here, so check for it before unboxing.
     */
    private Boolean accessAttribs;
    /**
     * Nothing in this class stops this being set together with useExtIds.
     */
    private boolean useInternalIds;
    private boolean stitkyAsIds;
    private boolean exportSetting;
    /**
     * noExtIds, noTmpIds and noIds are set independently. Setting noIds does not set the other two
     * here.
     */
    private boolean noExtIds;
    private boolean noTmpIds;
    private boolean noIds;
    private boolean noComments;
    private boolean addGlobalVersion;
    private boolean addRowCount;
    /**
     * This is the only flag that starts true, so a request must turn it off explicitly.
     */
    private boolean codeInResponse = true;
    private boolean onlyIssues;
    private String format;
    private Map<String, String> xmlArgs;
    private Collection<String> includes;
    private String source;

    /** Prefixes of the external ids written for related records; null writes the default ids. */
    public Set<String> getUseExtIds() {
        return useExtIds;
    }

    public void setUseExtIds(Set<String> useExtIds) {
        // The set is stored as given, without a copy, so the caller's later changes show through.
        this.useExtIds = useExtIds;
    }

    /** Code of the label group whose labels are written; null for all labels. */
    public String getExportStitkyGroup() {
        return exportStitkyGroup;
    }

    public void setExportStitkyGroup(String exportStitkyGroup) {
        this.exportStitkyGroup = exportStitkyGroup;
    }

    /** Output and import as the user interface does them; never null. */
    public Boolean getAsGui() {
        return asGui;
    }

    public void setAsGui(Boolean asGui) {
        // A null from the request falls back to FALSE, which keeps the getter's never-null rule.
        this.asGui = asGui != null ? asGui : Boolean.FALSE;
    }

    /** Whether the access attributes of the properties are written; null keeps the exporter's default. */
    public Boolean getAccessAttribs() {
        return accessAttribs;
    }

    public void setAccessAttribs(Boolean accessAttribs) {
        this.accessAttribs = accessAttribs;
    }

    /** Related records are written by their internal ids. */
    public boolean getUseInternalIds() {
        return useInternalIds;
    }

    public void setUseInternalIds(boolean useInternalIds) {
        this.useInternalIds = useInternalIds;
    }

    /** Labels are written and read by their ids instead of codes. */
    public boolean getStitkyAsIds() {
        return stitkyAsIds;
    }

    public void setStitkyAsIds(boolean stitkyAsIds) {
        this.stitkyAsIds = stitkyAsIds;
    }

    /** The settings of the evidence are written too. */
    public boolean getExportSetting() {
        return exportSetting;
    }

    public void setExportSetting(boolean exportSetting) {
        this.exportSetting = exportSetting;
    }

    /** No external ids are written. */
    public boolean isNoExtIds() {
        return noExtIds;
    }

    public void setNoExtIds(boolean noExtIds) {
        this.noExtIds = noExtIds;
    }

    /** No temporary ids of an import are written. */
    public boolean isNoTmpIds() {
        return noTmpIds;
    }

    public void setNoTmpIds(boolean noTmpIds) {
        this.noTmpIds = noTmpIds;
    }

    /** No ids at all are written. */
    public boolean isNoIds() {
        return noIds;
    }

    public void setNoIds(boolean noIds) {
        this.noIds = noIds;
    }

    /** No explaining comments are written. */
    public boolean isNoComments() {
        return noComments;
    }

    public void setNoComments(boolean noComments) {
        this.noComments = noComments;
    }

    /** The global version of the data is written with the records. */
    public boolean isAddGlobalVersion() {
        return addGlobalVersion;
    }

    public void setAddGlobalVersion(boolean addGlobalVersion) {
        this.addGlobalVersion = addGlobalVersion;
    }

    /** The number of all rows of the listing is written. */
    public boolean getAddRowCount() {
        return addRowCount;
    }

    public void setAddRowCount(boolean addRowCount) {
        this.addRowCount = addRowCount;
    }

    /** The import result gives the code of each record too (by default, as README describes it). */
    public boolean isCodeInResponse() {
        return codeInResponse;
    }

    public void setCodeInResponse(boolean codeInResponse) {
        this.codeInResponse = codeInResponse;
    }

    /** The import result lists only the records with errors or warnings. */
    public boolean isOnlyIssues() {
        return onlyIssues;
    }

    public void setOnlyIssues(boolean onlyIssues) {
        this.onlyIssues = onlyIssues;
    }

    /** Name of the XSLT transformation (or "peppol"); null for the plain format. */
    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        // The name is not checked here, and an unknown name passes through unchanged.
        this.format = format;
    }

    /** Arguments of the transformation and of the import; null when none are given. */
    public Map<String, String> getXmlArgs() {
        return xmlArgs;
    }

    public void setXmlArgs(Map<String, String> xmlArgs) {
        // The map is stored as given, without a copy.
        this.xmlArgs = xmlArgs;
    }

    /** Paths of the related records written in full; null for none. */
    public Collection<String> getIncludes() {
        return includes;
    }

    public void setIncludes(Collection<String> includes) {
        // The collection is stored as given, without a copy, and null means no includes.
        this.includes = includes;
    }

    /** Source of a new record, for the defaults that depend on where it comes from; null when not given. */
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}

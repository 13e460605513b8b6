package cz.talretro.api;

import java.util.List;

/**
 * Request for the monthly payroll report (JMHZ) of a month: the kind of filing, the employments
 * reported as regular, corrective and cancelling, the previous filing for a correction, and the
 * checks to skip.
 */
public class JmhzRequest {

    /**
     * Primitives, so rok and mesic are 0 until set; the month range is not checked here.
     */
    private int rok;
    private int mesic;
    private String typPodani;
    /**
     * Boxed, so null when no earlier filing is referred to.
     */
    private Integer hlavPodaniId;
    /**
     * All three lists are null until set, not empty, so readers must check for null.
     */
    private List<String> pracPomRadne;
    private List<String> pracPomOpravne;
    private List<String> pracPomStorno;
    /**
     * All four flags default to false: checks run and nothing is stored unless the request says
     * otherwise.
     */
    private boolean skipValidations;
    private boolean skipSpChecks;
    private boolean skipXsd;
    private boolean ulozit;

    public int getRok() {
        return rok;
    }

    public void setRok(int rok) {
        this.rok = rok;
    }

    public int getMesic() {
        return mesic;
    }

    public void setMesic(int mesic) {
        this.mesic = mesic;
    }

    /** Code of the kind of filing; blank means regular. */
    public String getTypPodani() {
        return typPodani;
    }

    public void setTypPodani(String typPodani) {
        this.typPodani = typPodani;
    }

    /** Id of the filing that a correction or cancellation refers to. */
    public Integer getHlavPodaniId() {
        return hlavPodaniId;
    }

    public void setHlavPodaniId(Integer hlavPodaniId) {
        this.hlavPodaniId = hlavPodaniId;
    }

    /** Identifiers of the employments reported as regular. */
    public List<String> getPracPomRadne() {
        return pracPomRadne;
    }

    public void setPracPomRadne(List<String> pracPomRadne) {
        this.pracPomRadne = pracPomRadne;
    }

    /** Identifiers of the employments reported as corrections. */
    public List<String> getPracPomOpravne() {
        return pracPomOpravne;
    }

    public void setPracPomOpravne(List<String> pracPomOpravne) {
        this.pracPomOpravne = pracPomOpravne;
    }

    /** Identifiers of the employments whose report is cancelled. */
    public List<String> getPracPomStorno() {
        return pracPomStorno;
    }

    public void setPracPomStorno(List<String> pracPomStorno) {
        this.pracPomStorno = pracPomStorno;
    }

    public boolean isSkipValidations() {
        return skipValidations;
    }

    public void setSkipValidations(boolean skipValidations) {
        this.skipValidations = skipValidations;
    }

    public boolean isSkipSpChecks() {
        return skipSpChecks;
    }

    public void setSkipSpChecks(boolean skipSpChecks) {
        this.skipSpChecks = skipSpChecks;
    }

    public boolean isSkipXsd() {
        return skipXsd;
    }

    public void setSkipXsd(boolean skipXsd) {
        this.skipXsd = skipXsd;
    }

    /** Whether the filing is stored. */
    public boolean isUlozit() {
        return ulozit;
    }

    public void setUlozit(boolean ulozit) {
        this.ulozit = ulozit;
    }
}

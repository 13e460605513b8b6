package cz.talretro.api;

import java.util.Calendar;
import java.util.List;

/**
 * Request for the registration of employees with the social security (REGZEC / PREZEC) for a
 * month: the action, the employments, whether it is a later registration or a correction (with
 * the date of the corrected form A4), and the checks to skip.
 */
public class RegzecRequest {

    /**
     * Plain bean: fields start at Java defaults (0, null, false), and setters check nothing.
     */
    private int rok;
    private int mesic;
    private String akce;
    /**
     * Null until set; it is not an empty list by default.
     */
    private List<Integer> pracPom;
    private boolean doregistrace;
    private boolean oprava;
    /**
     * Not checked against oprava here, so the requirement stated on the getter is left to the code
     * that reads the request.
     */
    private Calendar a4Datum;
    /**
     * Both skip flags default to false, so checks run unless a caller turns them off.
     */
    private boolean skipValidations;
    private boolean skipXsd;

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

    /** Code of the action. */
    public String getAkce() {
        return akce;
    }

    public void setAkce(String akce) {
        this.akce = akce;
    }

    /** Ids of the employments. */
    public List<Integer> getPracPom() {
        return pracPom;
    }

    public void setPracPom(List<Integer> pracPom) {
        this.pracPom = pracPom;
    }

    public boolean isDoregistrace() {
        return doregistrace;
    }

    public void setDoregistrace(boolean doregistrace) {
        this.doregistrace = doregistrace;
    }

    public boolean isOprava() {
        return oprava;
    }

    public void setOprava(boolean oprava) {
        this.oprava = oprava;
    }

    /** Date of the corrected form A4; required for a correction. */
    public Calendar getA4Datum() {
        return a4Datum;
    }

    public void setA4Datum(Calendar a4Datum) {
        this.a4Datum = a4Datum;
    }

    public boolean isSkipValidations() {
        return skipValidations;
    }

    public void setSkipValidations(boolean skipValidations) {
        this.skipValidations = skipValidations;
    }

    public boolean isSkipXsd() {
        return skipXsd;
    }

    public void setSkipXsd(boolean skipXsd) {
        this.skipXsd = skipXsd;
    }
}

package cz.talretro.reports;

/**
 * Verze vety hlaseni REGZEC, kterou plnic XML zapisuje.
 */
public enum CsszRegzecVersion {
    /**
     * The code is the text written as the verze attribute of the regzec root.
     */
    V1_4("1.4");

    private final String kod;

    CsszRegzecVersion(String kod) {
        this.kod = kod;
    }

    public String getKod() {
        return kod;
    }

    /** @return verze, ktera se prave podava */
    public static CsszRegzecVersion getCurrent() {
        // V1_4 is the only version, so it is always the current one.
        return V1_4;
    }
}

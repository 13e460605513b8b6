package cz.talretro.vo.license;

/**
 * Data overene licence tak, jak je licencni soubor nese.
 */
public class LicenseData {

    private final byte[] license;

    /**
     * @param license obsah licence
     */
    public LicenseData(byte[] license) {
        // Keeps the caller's array without a copy, and getLicense returns that same array, so
        // changes show through both ways.
        this.license = license;
    }

    /**
     * @return obsah licence
     */
    public byte[] getLicense() {
        return license;
    }
}

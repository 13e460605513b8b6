package cz.talretro.vo;

import cz.talretro.api.BundleAccessor;
import cz.talretro.service.LicenseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Pravni forma firmy, kterou program vede: v legislative statu, s danovou evidenci nebo s
 * podvojnym ucetnictvim.
 */
public class TypOrgInfo {

    /** Kod pravni formy, stat a zda vede podvojne ucetnictvi. */
    private static final Object[][] TYPY = {
            {"podnikatelFo", "CZ", false}, {"podnikatelFoUcto", "CZ", true}, {"pravnickaOsoba", "CZ", true},
            {"podnikatelFo", "SK", false}, {"podnikatelFoUcto", "SK", true}, {"pravnickaOsoba", "SK", true}};

    /**
     * The same code appears for CZ and SK, so a form is identified by kod together with kodStat.
     */
    private final String kod;
    private final String kodStat;
    private final boolean podvojUcto;
    private final String nazev;

    private TypOrgInfo(String kod, String kodStat, boolean podvojUcto, String nazev) {
        this.kod = kod;
        this.kodStat = kodStat;
        this.podvojUcto = podvojUcto;
        this.nazev = nazev;
    }

    /**
     * @return pravni formy se jmeny z balicku ({@code typOrganizace.<kod>})
     */
    public static List<TypOrgInfo> getTypOrgInfos(BundleAccessor bundleAccessor) {
        List<TypOrgInfo> result = new ArrayList<>();
        // Each row must be a String, a String and a Boolean, in that order, to match the casts.
        // The row order is the order of the returned list.
        for (Object[] t : TYPY) {
            String kod = (String) t[0];
            // For example, "pravnickaOsoba" looks up the key "typOrganizace.pravnickaOsoba".
            result.add(new TypOrgInfo(kod, (String) t[1], (Boolean) t[2], bundleAccessor.getMessage("typOrganizace." + kod, kod)));
        }
        return result;
    }

    public String getKod() {
        return kod;
    }

    public String getKodStat() {
        return kodStat;
    }

    public boolean isPodvojUcto() {
        return podvojUcto;
    }

    public String getNazev() {
        return nazev;
    }

    /**
     * Pravni formu smi vest jen licence, ktera ji povoluje. Server bezi bez licence
     * ({@link LicenseHelper} zadnou nenese), takze zadna pravni forma podporovana neni.
     */
    public boolean isSupported(LicenseHelper licenseHelper) {
        // Always false, whatever licenseHelper holds.
        return false;
    }
}

package cz.talretro.vo;

import cz.talretro.api.BundleAccessor;
import cz.talretro.service.LicenseHelper;

/**
 * Stat, podle jehoz legislativy program vede firmy.
 */
public class StatInfo {

    private final String nazev;

    private StatInfo(String nazev) {
        this.nazev = nazev;
    }

    /**
     * @return stat kodu {@code kodStat} se jmenem z balicku ({@code stat.<kod>})
     */
    public static StatInfo getStatInfo(BundleAccessor bundleAccessor, String kodStat) {
        // For example, code "CZ" looks up the key "stat.CZ", with "CZ" as the second argument.
        return new StatInfo(bundleAccessor.getMessage("stat." + kodStat, kodStat));
    }

    public String getNazev() {
        return nazev;
    }

    /**
     * Legislativu statu smi vest jen licence, ktera ji povoluje. Server bezi bez licence
     * ({@link LicenseHelper} zadnou nenese), takze zadny stat podporovan neni.
     */
    public boolean isSupported(LicenseHelper licenseHelper) {
        // The licence helper is not consulted, so every state is unsupported.
        return false;
    }
}

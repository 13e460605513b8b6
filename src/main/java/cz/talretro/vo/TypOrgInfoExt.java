package cz.talretro.vo;

import cz.talretro.api.BundleAccessor;

/**
 * Pravni forma firmy pro vyber pri zakladani firmy: se jmenem statu a s tim, zda ji licence
 * dovoluje.
 *
 * @param kod kod pravni formy
 * @param nazev jeji jmeno
 * @param kodStat kod statu legislativy
 * @param nazevStat jmeno statu
 * @param podvojUcto zda vede podvojne ucetnictvi
 * @param supported zda ji licence dovoluje
 */
public record TypOrgInfoExt(String kod, String nazev, String kodStat, String nazevStat, boolean podvojUcto,
        boolean supported) {

    public TypOrgInfoExt(TypOrgInfo info, BundleAccessor bundleAccessor, boolean supported) {
        // The state name is looked up in the bundle again for the form's state code. The supported
        // flag comes from the caller, not from info.
        this(info.getKod(), info.getNazev(), info.getKodStat(),
                StatInfo.getStatInfo(bundleAccessor, info.getKodStat()).getNazev(), info.isPodvojUcto(), supported);
    }
}

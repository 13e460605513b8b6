package cz.talretro.util;

import cz.talretro.vo.mzdy.AktualMzdy;

/**
 * Pomocne metody mezd.
 */
public final class MzdyUtil {

    private MzdyUtil() {
    }

    /**
     * @return pripona nazvu vyplatni pasky: kod osoby a obdobi, napr. {@code NOVAK 03/2024}
     */
    public static String generateVyplatniPaskaPostfix(AktualMzdy am) {
        // The month is padded to two digits: month 3 gives "03/". Without a person, only the
        // period is returned.
        String obdobi = String.format("%02d/%d", am.getMesic(), am.getRok());
        return am.getOsoba() != null ? am.getOsoba().getKod() + " " + obdobi : obdobi;
    }
}

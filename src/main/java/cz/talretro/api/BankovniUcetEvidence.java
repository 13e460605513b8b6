package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Evidence bankovnich uctu: nacitani elektronickych vypisu.
 */
public interface BankovniUcetEvidence {

    /**
     * Nacte vypisy vsech uctu online (bankovni rozhrani) a vrati vysledek nacteni.
     */
    NacteniVypisuInfos nactiVypisyOnline(RequestArgs requestArgs) throws WSBusinessException;

    /** Vysledek nacteni vypisu. */
    interface NacteniVypisuInfos {
    }

    /** Vysledek nacteni jednoho vypisu. */
    interface IVypisInfo {
        /**
         * True when loading this statement ended in an error.
         */
        boolean isActualError();
    }

    /** Vysledek zpracovani jedne polozky vypisu. */
    interface IVypisPolozkaInfo {
        String getMsg();
    }
}

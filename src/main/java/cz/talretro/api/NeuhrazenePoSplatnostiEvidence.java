package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Neuhrazene faktury po splatnosti: doklady ke vraceni DPH.
 */
public interface NeuhrazenePoSplatnostiEvidence {
    /**
     * Like the payment variant, but with no payment id; the period parts are boxed and may be
     * null.
     */
    GenerovaniPomDoklPoSplatnosti generujNeuhrFakVraceniDph(Long zdrojFakId, Integer mesic, Integer ctvrtleti,
            Integer rok, Double koeficient, RequestArgs requestArgs) throws WSBusinessException;
}

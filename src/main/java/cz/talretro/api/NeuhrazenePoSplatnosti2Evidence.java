package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Neuhrazene faktury po splatnosti: doklady k uplatneni DPH po uhrade.
 */
public interface NeuhrazenePoSplatnosti2Evidence {
    /**
     * All numbers are boxed, so a caller can pass null for any of them.
     */
    GenerovaniPomDoklPoSplatnosti generujNeuhrFakUplatneniDph(Long zdrojFakId, Long uhradaId, Integer mesic,
            Integer ctvrtleti, Integer rok, Double koeficient, RequestArgs requestArgs) throws WSBusinessException;
}

package cz.talretro.api;

import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.WSIdable;

/**
 * Evidence prikazu k uhrade: soubor prikazu a jeho odeslani do banky.
 */
public interface PrikazEvidence {
    /**
     * datSplatZHlavicky is boxed, so null is a third choice beside true and false.
     */
    FileResult getPrikaz(WSIdable prikazIdable, Boolean datSplatZHlavicky, RequestArgs requestArgs)
            throws WSBusinessException;

    void sendPrikazFio(WSIdable prikazIdable, Boolean datSplatZHlavicky, RequestArgs requestArgs)
            throws WSBusinessException;

    void zrusitOdeslani(WSIdable prikazIdable, RequestArgs requestArgs) throws WSBusinessException;
}

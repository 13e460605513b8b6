package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Virtualni evidence priznani k dani z prijmu pravnickych osob.
 */
public interface PriznaniDanPoEvidence {
    /**
     * Produces the return as a file selected by druh, rozsahRozvaha, rozsahVysledovka and typ.
     */
    FileResult priznani(String druh, String rozsahRozvaha, String rozsahVysledovka, String typ,
            RequestContext requestContext) throws WSBusinessException;
}

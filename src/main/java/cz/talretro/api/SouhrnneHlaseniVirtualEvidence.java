package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Virtualni evidence souhrnneho hlaseni DPH.
 */
public interface SouhrnneHlaseniVirtualEvidence {
    /**
     * Sets the state of the list. A refused value comes back as WSBusinessException.
     */
    void setStat(String stat, RequestContext requestContext) throws WSBusinessException;
}

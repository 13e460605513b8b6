package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Evidence statu DPH omezena datem a smerem pohybu.
 */
public interface StatDphEvidence {
    /**
     * Limits the states by date and movement type, both passed as strings.
     */
    void initBL(String date, String typPohybu, RequestContext requestContext) throws WSBusinessException;
}

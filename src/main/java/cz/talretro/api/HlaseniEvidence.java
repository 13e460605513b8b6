/*
 * Declares how a VAT report gets its period (year, quarter, month) and its state, each set within
 * a request context.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Souhrnne hlaseni DPH: vyber obdobi a statu.
 */
public interface HlaseniEvidence {
    void setObdobiCtvrtleti(Integer rok, Integer ctvrtleti, Integer mesic, RequestContext requestContext)
            throws WSBusinessException;

    void setStat(String stat, RequestContext requestContext) throws WSBusinessException;
}

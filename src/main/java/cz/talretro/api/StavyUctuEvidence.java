/*
 * Declares the account balances evidence: setters narrow it by accounting period, accounts, cost
 * centres, activities and currencies, and switch grouping on; a recalculation is available too.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.List;

import javax.ws.rs.core.UriInfo;

/**
 * Stavy uctu: vyber obdobi, uctu, stredisek, cinnosti, men a seskupeni.
 */
public interface StavyUctuEvidence {
    /**
     * The period can be set by its code here or by its id below; both also receive the request's
     * UriInfo.
     */
    void setUcetniObdobi(String ucetniObdobi, UriInfo uriInfo, RequestContext requestContext)
            throws WSBusinessException;

    void setIdUcetniObdobi(String idUcetniObdobi, UriInfo uriInfo, RequestContext requestContext)
            throws WSBusinessException;

    void prepocetUctu(RequestArgs requestArgs, String ucetniObdobi, boolean dryRun) throws WSBusinessException;

    /**
     * Accounts come both as a filter string and as an explicit list.
     */
    void setUcty(String filtrUcty, List<String> ucty, RequestContext requestContext) throws WSBusinessException;

    void setUctyDanove(boolean danove, RequestContext requestContext);

    void setMesicVykazuHospodareni(String mesic, RequestContext requestContext);

    void setStrediska(List<String> strediska, RequestContext requestContext) throws WSBusinessException;

    void setCinnosti(List<String> cinnosti, RequestContext requestContext) throws WSBusinessException;

    void setMeny(List<String> meny, RequestContext requestContext) throws WSBusinessException;

    void setGroupByStredisko(boolean groupByStredisko, RequestContext requestContext);

    void setGroupByCinnost(boolean groupByCinnost, RequestContext requestContext);
}

/*
 * Declares the filters of an order analysis: the accounting date range and lists of cost centres,
 * orders and activities. Each is set with a request context and may fail with WSBusinessException.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.List;

/**
 * Analyza zakazky: filtry podle zakazek, stredisek, cinnosti a data uctovani.
 */
public interface AnalyzaZakazkyEvidence {
    void setFiltrDatumUctovani(String uctovaniOd, String uctovaniDo, RequestContext requestContext)
            throws WSBusinessException;

    void setStrediska(List<String> strediska, RequestContext requestContext) throws WSBusinessException;

    void setZakazky(List<String> zakazky, RequestContext requestContext) throws WSBusinessException;

    void setCinnosti(List<String> cinnosti, RequestContext requestContext) throws WSBusinessException;
}

/*
 * Declares the selections of a trial balance, each made within a request context: accounting
 * period, turnover period, cost centres, currencies and accounts.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.List;

/**
 * Obratova predvaha: vyber obdobi, uctu, stredisek a men.
 */
public interface ObratovaPredvahaEvidence {
    void setUcetniObdobi(String ucetniObdobi, RequestContext requestContext) throws WSBusinessException;

    /**
     * Takes the end month-year and the month count as strings; unlike the other setters, it
     * declares no checked exception.
     */
    void setObdobiObratu(String koncovyMesicRok, String pocetMesicu, RequestContext requestContext);

    void setStrediska(List<String> strediska, RequestContext requestContext) throws WSBusinessException;

    void setMeny(List<String> meny, RequestContext requestContext) throws WSBusinessException;

    void setUcty(String filtrUcty, List<String> ucty, RequestContext requestContext) throws WSBusinessException;
}

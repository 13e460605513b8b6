/*
 * Declares the checks and the closing of an accounting period: a check of the following period, a
 * rounding check, the currencies lacking a rate or due for revaluation, and uzavriUcetniObdobi,
 * which takes all closing options at once.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.Map;

/**
 * Evidence ucetnich obdobi: kontroly a uzaverka obdobi.
 */
public interface UcetniObdobiEvidence {
    void checkNasledujiciUcetniObdobi(String ucetniObdobi, RequestContext requestContext) throws WSBusinessException;

    /**
     * Unlike the other check, this one returns its findings as ImportResultsStats rather than only
     * throwing.
     */
    ImportResultsStats checkZaokrouhleniFavObp(RequestContext requestContext) throws WSBusinessException;

    boolean isUcto(RequestContext requestContext);

    /**
     * Rates and rate quantities arrive as raw string maps, and the options use nullable Boolean
     * and Integer wrappers.
     */
    void uzavriUcetniObdobi(String ucetniObdobi, String ucetOtv, String ucetZav, String ucetPre, String ucetVys,
            Boolean preceneniNeuhrDokl, Boolean preceneniBanAPok, Map<String, String> kurzyRaw,
            Map<String, String> kurzMnozstviRaw, Boolean prevodSkladu, Boolean vynechatNulove, Integer dnyBezPohybu,
            Boolean zrusitStare, String typDokl, Boolean vynechatBspSChybnouMenou, RequestContext requestContext)
            throws WSBusinessException;

    MenyBezKurzu getMenyBezKurzu(String ucetniObdobi, RequestContext requestContext) throws WSBusinessException;

    MenyProPreceneni getMenyProPreceneni(String ucetniObdobi, RequestContext requestContext) throws WSBusinessException;
}

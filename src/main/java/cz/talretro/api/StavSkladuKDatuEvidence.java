/*
 * Declares the stock-at-date evidence, set up by a date and a warehouse string, with a default
 * date.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.Calendar;

/**
 * Stav skladu k datu.
 */
public interface StavSkladuKDatuEvidence {
    Calendar getVychoziDatum();

    void init(Calendar datum, String skladStr, RequestContext rContext) throws WSBusinessException;
}

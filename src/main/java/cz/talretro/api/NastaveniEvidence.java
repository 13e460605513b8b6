/*
 * Declares access to the company settings: the current settings record, the legislation state
 * code, contact email and IC per request, the logo and podraz files of a settings record, and the
 * SMTP configuration.
 */
package cz.talretro.api;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.WSDaoLocalizedException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.WSIdable;

import java.io.File;

/**
 * Evidence nastaveni firmy: aktualni nastaveni, logo, podpis a razitko, SMTP.
 */
public interface NastaveniEvidence {
    WSIdable getAktualniNastaveni(RequestArgs requestArgs) throws WSDaoLocalizedException;

    String getStatLegislativyCode(RequestArgs requestArgs) throws WSDaoException;

    String getContactEmail(RequestArgs requestArgs) throws WSDaoException;

    String getIc(RequestArgs requestArgs) throws WSDaoException;

    /**
     * The logo and podraz methods all take a settings record id; these getters return a boxed
     * Integer id.
     */
    Integer logoId(int nastaveniId, RequestArgs requestArgs) throws WSBusinessException;

    Integer podrazId(int nastaveniId, RequestArgs requestArgs) throws WSBusinessException;

    /**
     * Takes the file and its file name separately and returns the new id as an int.
     */
    int createLogo(int nastaveniId, File logo, String fileName, RequestArgs requestArgs) throws WSBusinessException;

    int createPodraz(int nastaveniId, File podraz, String fileName, RequestArgs requestArgs) throws WSBusinessException;

    void deleteLogo(int nastaveniId, RequestArgs requestArgs) throws WSBusinessException;

    void deletePodraz(int nastaveniId, RequestArgs requestArgs) throws WSBusinessException;

    /**
     * Takes a test mail address; deleteSmtpConf, unlike the other two SMTP methods, declares no
     * checked exception.
     */
    SmtpNastaveni getSmtpConf(String testMail, RequestArgs requestArgs) throws WSBusinessException;

    void setSmtpConf(SmtpNastaveni newConf, RequestArgs requestArgs) throws WSBusinessException;

    void deleteSmtpConf(RequestArgs requestArgs);
}

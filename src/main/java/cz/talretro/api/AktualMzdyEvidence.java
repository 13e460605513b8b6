/*
 * Declares payslip e-mailing for current wages. It covers finding records that can be sent
 * automatically (with or without event parameters), sending them automatically, reporting why some
 * cannot be sent, and sending by hand to chosen recipients.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.WSIdable;

import java.util.List;

/**
 * Evidence aktualnich mezd: rozesilani vyplatnich pasek e-mailem, rucne i automaticky.
 */
public interface AktualMzdyEvidence {
    List<WSIdable> findAutoSendable(RequestArgs requestArgs) throws WSBusinessException;

    List<WSIdable> findAutoSendable(AsyncEventParameters parameters, RequestArgs requestArgs)
            throws WSBusinessException;

    void autoSendEmail(WSIdable idable, RequestArgs requestArgs) throws WSBusinessException;

    void autoSendEmails(AsyncEventParameters parameters, RequestArgs requestArgs) throws WSBusinessException;

    /**
     * Takes a list of the kind findAutoSendable returns and reports the errors as ImportResult
     * items.
     */
    List<ImportResult> getErrorMsgIfNotSendable(List<WSIdable> autoSendable, RequestArgs requestArgs);

    /**
     * The list and single-record overloads share all other parameters: recipients, copy
     * recipients, subject, body, mail template and report language.
     */
    void sendEmail(List<WSIdable> idables, List<String> recipients, List<String> ccRecipients, String subject,
            String content, String sablonaMail, String reportLang, RequestArgs requestArgs) throws WSBusinessException;

    void sendEmail(WSIdable idable, List<String> recipients, List<String> ccRecipients, String subject,
            String content, String sablonaMail, String reportLang, RequestArgs requestArgs) throws WSBusinessException;

    boolean isFiltrValid(String filter, RequestArgs requestArgs) throws WSBusinessException;

    String vychoziPredmet(WSIdable idable, RequestArgs requestArgs) throws WSBusinessException;

    String nazevPrilohyPdf(WSIdable idable, RequestArgs requestArgs) throws WSBusinessException;
}

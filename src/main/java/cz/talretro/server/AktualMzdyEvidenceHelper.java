/*
 * E-mails computed payroll records as PDF attachments. autoSendEmails uses findAutoSendable to
 * apply the filter from the async parameters and read the matching records, then keeps those that
 * canSend accepts. It groups them by sending address and, depending on the parameters, sends one
 * mail per address or one mail per record. sendEmail renders one PDF per record, names each file
 * from vychoziPredmet, builds the mail from MailUtil data and sends it with the SMTP
 * configuration. getErrorMsgIfNotSendable reports, for each record, why it cannot be sent, using
 * the same two checks as canSend. The async parameters must be AktualMzdyAsyncEventParameters.
 */
package cz.talretro.server;

import cz.talretro.api.AktualMzdyEvidence;
import cz.talretro.api.AsyncEventParameters;
import cz.talretro.api.DocumentReport;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.FileResult;
import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportResultMessage;
import cz.talretro.api.ReportParameters;
import cz.talretro.api.RequestArgs;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.net.server.evidence.AktualMzdyEvidenceResource;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.mail.Mail;
import cz.talretro.service.mail.MailData;
import cz.talretro.service.mail.MailException;
import cz.talretro.service.mail.MailUtil;
import cz.talretro.service.mail.MailerTool;
import cz.talretro.service.mzdy.impl.AktualMzdyBLImpl;
import cz.talretro.util.MzdyUtil;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.WSValidationUtil;
import cz.talretro.util.WSValueObjectGetter;
import cz.talretro.util.WSValueObjectUtils;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.mzdy.AktualMzdy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EvidenceHelper pro aktualni mzdy
 * 
 */
public class AktualMzdyEvidenceHelper extends EvidenceHelper implements AktualMzdyEvidence {

    @SuppressWarnings("hiding")
    private static final Logger LOG = LoggerFactory.getLogger(AktualMzdyEvidenceHelper.class);

    public AktualMzdyEvidenceHelper(CompanyContextImpl companyContext, int formId,
            EvidenceType evidenceType, String evidenceName) {
        super(companyContext, formId, evidenceType, evidenceName);
    }

    /**
     * The overload without parameters returns null instead of a list, so only the overload with
     * parameters yields records.
     */
    @Override
    public List<WSIdable> findAutoSendable(RequestArgs requestArgs) throws WSBusinessException {
        return null;
    }

    @Override
    public List<WSIdable> findAutoSendable(AsyncEventParameters parameters, RequestArgs requestArgs) throws WSBusinessException {
        // The filter text from the parameters is added to the business layer before readAll, so
        // the result holds only records that match the filter.
        AktualMzdyBLImpl bl = (AktualMzdyBLImpl) getVoBL(requestArgs.getRequestContext());
        AktualMzdyEvidenceResource.AktualMzdyAsyncEventParameters p = (AktualMzdyEvidenceResource.AktualMzdyAsyncEventParameters) parameters;
        addFilterToBL(p.getFilter(), bl, requestArgs, null, null);
        return bl.readAll();
    }

    /**
     * Does nothing, so single records are never auto-sent. Automatic sending goes through
     * autoSendEmails.
     */
    @Override
    public void autoSendEmail(WSIdable idable, RequestArgs requestArgs) throws WSBusinessException {
    }

    @Override
    public void autoSendEmails(AsyncEventParameters parameters, RequestArgs requestArgs) throws WSBusinessException {

        List<AktualMzdy> mzdy = new ArrayList<AktualMzdy>();
        for (WSIdable aktualMzdy : findAutoSendable(parameters, requestArgs)) {
            AktualMzdy am = (AktualMzdy) aktualMzdy;
            if (canSend(am)) {
                mzdy.add(am);
            }
        }

        // The group key is getEmailForSending trimmed to null, so a blank address lands under the
        // null key.
        Map<String, List<AktualMzdy>> mzdyByPrijemce = WSValueObjectUtils.groupByKey(mzdy, new WSValueObjectGetter<AktualMzdy, String>() {
            @Override
            public String getValue(AktualMzdy vo) {
                return WSStringUtils.trimToNull(vo.getEmailForSending());
            }
        });

        // Drops the null group, so records without a sending address get no mail and report no
        // error here.
        mzdyByPrijemce.remove(null);

        for (Map.Entry<String, List<AktualMzdy>> entry : mzdyByPrijemce.entrySet()) {

            List<AktualMzdy> mzdyList = entry.getValue();
            List<List<AktualMzdy>> dataForEmail = new ArrayList<List<AktualMzdy>>();

            // pokud jeden mailn na prijemce, potom jedeno pole
            if (((AktualMzdyEvidenceResource.AktualMzdyAsyncEventParameters) parameters).isJedenMailPrijemci()) {
                dataForEmail.add(new ArrayList<AktualMzdy>(mzdyList));
            } else {
                // pokud jeden mail na mzdu, potom N poli, kazde s jedinym prvkem
                for (AktualMzdy am : mzdyList) {
                    dataForEmail.add(Collections.singletonList(am));
                }
            }

            for (List<AktualMzdy> ams : dataForEmail) {
                // The group's address is the only recipient. Cc, subject, content, template and
                // language are passed as null, so the mail text comes from
                // MailUtil.prepareMailData.
                sendEmail(new ArrayList<WSIdable>(ams), Collections.singletonList(entry.getKey()), null, null, null, null, null, requestArgs);
            }
        }
    }

    @Override
    public List<ImportResult> getErrorMsgIfNotSendable(List<WSIdable> autoSendable, RequestArgs requestArgs) {

        List<ImportResult> results = new ArrayList<ImportResult>();
        WSValueObjectBL bl = getVoBL(requestArgs.getRequestContext());

        // Empty input gives exactly one result, which holds a warning and no errors.
        if (autoSendable.isEmpty()) {
            ImportResult result = new ImportResult();
            ImportResultMessage e = new ImportResultMessage(bl.getMessage("mzdyNejsouZaznamy",
                    "Pro zadan\u00fd filtr neexistuj\u00ed mzdy."));
            result.getWarnings().add(e);
            results.add(result);
        }

        for (WSIdable idable : autoSendable) {

            AktualMzdy am = (AktualMzdy) idable;

            // Each unsendable record gets one result keyed by its osoba, with one or both errors.
            // String concatenation turns a null osoba into "null".
            if (!canSend(am)) {
                ImportResult result = new ImportResult();
                result.setKod(am.getOsoba() + "");

                if (am.getDatumVypocet() == null) {
                    ImportResultMessage e = new ImportResultMessage(bl.getMessage("mzdyneniVypocteno",
                            "Nen\u00ed vypo\u010dtena mzda %p/%p.", am.getMesic(), am.getRok()));
                    result.getErrors().add(e);
                }

                if (!WSValidationUtil.isValidEmail(am.getEmail())) {
                    ImportResultMessage e = new ImportResultMessage(bl.getMessage("mzdyGeneraceNeniEmail",
                            "Nen\u00ed vypln\u011bna e-mailov\u00e1 adresa."));
                    result.getErrors().add(e);
                }

                results.add(result);
            }
        }

        return results;
    }

    // jestli muzu mzdu poslat mailem
    private boolean canSend(AktualMzdy am) {
        // Both conditions are needed: the payroll has a calculation date and getEmail passes the
        // e-mail check.
        return (am.getDatumVypocet() != null) && WSValidationUtil.isValidEmail(am.getEmail());
    }

    @Override
    public void sendEmail(List<WSIdable> idables, List<String> recipients, List<String> ccRecipients,
            String subject, String content, String sablonaMail, String reportLang, RequestArgs requestArgs) throws WSBusinessException {

        AktualMzdyBLImpl bl = (AktualMzdyBLImpl) getVoBL(requestArgs.getRequestContext());
        List<FileResult> attachments = new ArrayList<FileResult>();
        List<WSValueObject> vos = new ArrayList<WSValueObject>();

        // Fails before any PDF is rendered, so an empty recipient list costs no report work.
        if (recipients.isEmpty()) {
            throw new MailException(bl.getMessage("recipientIsMissing", "Mus\u00ed b\u00fdt uveden alespo\u0148 jeden adres\u00e1t."));
        }

        for (WSIdable idable : idables) {
            // Renders each record separately, through a one-element iterator and default
            // ReportParameters, so each record gets its own attachment.
            DocumentReport pdfBytes = doGeneratePdf(bl, Collections.singletonList((WSValueObject) idable).iterator(), requestArgs.getRequestContext(), new ReportParameters(), null, null, null);
            String filename = nazevPrilohyPdf(idable, requestArgs);
            FileResult pdf = new FileResult(filename, "application/pdf", pdfBytes.getData());
            attachments.add(pdf);
            vos.add((WSValueObject) idable);
        }

        MailUtil util = new MailUtil();
        // The sender, subject and HTML and text bodies are all taken from mailData, which is built
        // from the records and the attachment count.
        MailData mailData = util.prepareMailData(bl, null, vos, Collections.emptyMap(), attachments.size());

        Mail.Builder builder = new Mail.Builder()
                .setSender(mailData.getSender())
                .addRecipients(recipients)
                .setSubject(mailData.getSubject())
                .addAttachments(attachments)
                .setContentHtml(mailData.getContentHtml())
                .setContentText(mailData.getContentText())
                .prepareRecipients(bl.getUctoProject().getNastaveni(WSCalendarUtil.getActualCalendar()));

        Mail mail = builder.build();
        new MailerTool().send(mail, getSmtpConf(requestArgs));
    }

    @Override
    public void sendEmail(WSIdable idable, List<String> recipients, List<String> ccRecipients, String subject,
            String content, String sablonaMail, String reportLang, RequestArgs requestArgs) throws WSBusinessException {
        // Wraps the single record in a list so one code path handles both overloads.
        sendEmail(Collections.singletonList(idable), recipients, ccRecipients, subject, content, sablonaMail, reportLang, requestArgs);
    }

    @Override
    public boolean isFiltrValid(String filter, RequestArgs requestArgs) throws WSBusinessException {
        AktualMzdyBLImpl bl = (AktualMzdyBLImpl) getVoBL(requestArgs.getRequestContext());
        // The filter is valid only when parsing yields at least one filter condition.
        ArrayList<WSFilters.WSFilter> filters = parseFilter(filter, bl, null, null, null);
        return !filters.isEmpty();
    }

    @Override
    public String vychoziPredmet(WSIdable idable, RequestArgs requestArgs) throws WSBusinessException {
        AktualMzdy am = (AktualMzdy) idable;
        WSValueObjectBL bl = getVoBL(requestArgs.getRequestContext());
        // The subject is the report title, a space, and the postfix that MzdyUtil builds from the
        // record.
        String reportTitle = getReportTitle(bl, am, requestArgs.getRequestContext());
        return reportTitle + " " + MzdyUtil.generateVyplatniPaskaPostfix(am);
    }

    @Override
    public String nazevPrilohyPdf(WSIdable idable, RequestArgs requestArgs) throws WSBusinessException {
        String subject = vychoziPredmet(idable, requestArgs);
        // After non-ASCII replacement, every remaining character that is not a letter or digit
        // becomes '_', so spaces and punctuation in the subject turn into underscores before
        // ".pdf" is added.
        return WSFormatUtil.replaceNonLetterOrDigitsCharsWithChar(WSFormatUtil.replaceNonAsciiChars(subject), '_') + ".pdf";
    }

}

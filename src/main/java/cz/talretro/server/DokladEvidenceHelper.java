/*
 * Builds the server-side evidence behaviour for business documents. It renders each document into
 * one or more PDF files through the document-specific report list, attaching ISDOC data and
 * signing where needed. It provides defaults for the mail dialog (recipient address, contacts,
 * subject, attachment names), sends a document by mail with its PDFs, optional ISDOCX and stored
 * attachments, and moves invoices to the sent mail state. It also runs the automatic mail and EET
 * sending, checks the services and links privileges, and produces QR codes. The mail path runs
 * sendEmail, then generatePdfsForSingleVo, then allReports and generatePdfsForReports, and ends
 * with markDokladAsSent.
 */
package cz.talretro.server;

import cz.talretro.api.ActionDescriptor;
import cz.talretro.api.ActionDescriptorIsService;
import cz.talretro.api.ActionMakesSense;
import cz.talretro.api.AsyncEventParameters;
import cz.talretro.api.DataType;
import cz.talretro.api.DocumentReport;
import cz.talretro.api.DokladEvidence;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.FileResult;
import cz.talretro.api.ParametersHolder;
import cz.talretro.api.ReportDescriptor;
import cz.talretro.api.ReportParameters;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.SimpleValue;
import cz.talretro.config.WSBundle;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.reports.Exportable;
import cz.talretro.reports.PdfSigner;
import cz.talretro.reports.impl.WSReportDescriptor;
import cz.talretro.reports.impl.WSReportImpl;
import cz.talretro.service.PrilohableBL;
import cz.talretro.service.UctoPristPravaFeatures;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSBusinessTxTask;
import cz.talretro.service.WSFormInfoSettings;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.adr.impl.KontaktBLImpl;
import cz.talretro.service.dok.DokladBL;
import cz.talretro.service.dok.impl.AutoTiskBLImpl;
import cz.talretro.service.dok.impl.DoklObchBLImpl;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.service.dok.impl.IsDocHelper;
import cz.talretro.service.dok.impl.OdeslaniEETHelper;
import cz.talretro.service.dok.impl.TiskDokladuHelper;
import cz.talretro.service.impl.WSReportAdapterImpl;
import cz.talretro.service.importer.actions.FindObjectLikeImport;
import cz.talretro.service.mail.Mail;
import cz.talretro.service.mail.MailData;
import cz.talretro.service.mail.MailException;
import cz.talretro.service.mail.MailUtil;
import cz.talretro.service.mail.MailerTool;
import cz.talretro.service.util.QRGenerator;
import cz.talretro.service.w.impl.PrilohaBLImpl;
import cz.talretro.service.w.impl.PrilohaDataBLImpl;
import cz.talretro.service.w.impl.SablonaMailBLImpl;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.WSValidationUtil;
import cz.talretro.vo.WSEetable;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.adr.Kontakt;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.Doklad;
import cz.talretro.vo.nast.Nastaveni;
import cz.talretro.vo.w.Priloha;
import cz.talretro.vo.w.SablonaMail;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance is bound to one company context, form id and evidence type through the superclass,
 * and every request resolves its business logic object through getVoBL.
 */
public class DokladEvidenceHelper extends SumaceEvidenceHelper implements DokladEvidence {
	private static final Logger LOG = LoggerFactory.getLogger(DokladEvidenceHelper.class);

	public DokladEvidenceHelper(CompanyContextImpl companyContext,
			int formId, EvidenceType evidenceType, String evidenceName) {
		super(companyContext, formId, evidenceType, evidenceName);
	}
	
	/**
	 * The document-specific path is taken only when allReports yields exactly one report. An empty
	 * list occurs when a report name is given explicitly or the record is not a Doklad, and it
	 * goes to the superclass just as two or more reports do.
	 */
	@Override
	protected FileResult generatePdfForSingleVo(WSValueObjectBL voBL, WSValueObject vo, RequestArgs requestArgs, ParametersHolder parameters, DataType dataType) throws WSBusinessException {
		List<Exportable> reportList = allReports(voBL, vo, requestArgs, parameters);
		if (reportList.size() == 1) {
			ReportParameters reportParameters = parameters.getParameter(ReportParameters.class);
			return generatePdfsForReports(voBL, reportList, reportParameters).get(0);
		} else {
			return super.generatePdfForSingleVo(voBL, vo, requestArgs, parameters, dataType);
		}
	}
	
	/**
	 * Returns one PDF per document-specific report, in report order. The list is empty when
	 * allReports finds nothing, so a mail then carries no generated PDF.
	 */
	private List<FileResult> generatePdfsForSingleVo(WSValueObjectBL voBL, WSValueObject vo, RequestArgs requestArgs, ParametersHolder parameters) throws WSBusinessException {
		List<Exportable> reportBLs = allReports(voBL, vo, requestArgs, parameters);
		ReportParameters reportParameters = parameters.getParameter(ReportParameters.class);
		return generatePdfsForReports(voBL, reportBLs, reportParameters);						
	}
	
	/**
	 * The signer is obtained once and shared by every report in the batch. ISDOC data is attached
	 * before signing, so the signed PDF already contains the attachment; swapping the two steps
	 * would sign a file that is changed afterwards.
	 */
	private List<FileResult> generatePdfsForReports(WSValueObjectBL voBL, List<Exportable> reportList, ReportParameters parameters) throws WSBusinessException {
		List<FileResult> pdfs = new ArrayList<>();

		PdfSigner signer = getPdfSigner(voBL, parameters);

		for (Exportable report : reportList) {
			DocumentReport documentReport = report.getDocumentReport();
			documentReport = report.attachIsdocIfNeeded(documentReport, this::generateIsdocIfNeeded, signer);
			documentReport = signPdfIfNeeded(documentReport, voBL, signer);

			
			// The file name comes from the report title, with every character that is not a letter
			// or digit replaced by an underscore and the PDF suffix appended. For example, a space
			// in the title becomes "_".
			FileResult fs = new FileResult(WSFormatUtil.replaceNonLetterOrDigitsCharsWithCharAndNormalize(documentReport.getTitle(), '_') + DataType.pdf.getSuffix(), 
				DataType.pdf.getContentType(),
				documentReport.getData(),
				FileResult.DispositionType.INLINE);

			pdfs.add(fs);
		}
		
		return pdfs;
	}

	
	/**
	 * Document reports are looked up only for a Doklad handled by DokladBLImpl when no report name
	 * is requested. Any other combination returns an empty list, and callers then fall back to
	 * generic report handling.
	 */
	private List<Exportable> allReports(WSValueObjectBL voBL, WSValueObject vo, RequestArgs requestArgs, ParametersHolder parameters) throws WSDaoException {
		ReportParameters reportParameters = parameters.getParameter(ReportParameters.class);
		if ((vo instanceof Doklad) && (voBL instanceof DokladBLImpl) && (reportParameters.getReportName() == null)) {
			String localeCode = requestArgs.getRequestContext().getUserContext().getLangCode();
			// A report language set in the parameters overrides the language of the logged-in
			// user, which lets a mail go out in the customer's language.
			if(reportParameters.getReportLang() != null)
				localeCode = reportParameters.getReportLang();
			// The helper is given a single-element iterator and returns a map keyed by document;
			// only the entry for this record is used.
			Map<WSValueObject, List<Exportable>> reportBLsByDoklad = TiskDokladuHelper.createReportBLsByDoklad(voBL, Collections.singletonList(vo).iterator(), true, localeCode);
			return reportBLsByDoklad.get(vo);
		} else {
			return Collections.emptyList();
		}
	}
	
	/**
	 * Lists the print reports offered for a document type. The auto-print business logic filters
	 * its descriptors by print type, module key and the form id of the document-type logic, and
	 * each descriptor is converted with the logic of the form its form-info code points to.
	 */
	@Override
	public Collection<ReportDescriptor> getReports(RequestArgs requestArgs, String typTiskDoklK) throws WSBusinessException {
		DokladBL dokladBL = (DokladBL) getVoBL(requestArgs.getRequestContext());
		AutoTiskBLImpl autotiskBL = (AutoTiskBLImpl) dokladBL.getVoBL(30016); // todo: jak ziskat evid. list vo bl?
		
		// A null or empty print type means the default document print, "typTiskDokladu.doklad".
		typTiskDoklK = WSStringUtils.isEmpty(typTiskDoklK) ? "typTiskDokladu.doklad" : typTiskDoklK;
		String modul = dokladBL.getModulKey();
		int typDoklFormId = dokladBL.getTypDoklBL().getFormId();
		
		Collection<ReportDescriptor> result = new ArrayList<>();
		for (WSReportDescriptor rd : autotiskBL.getReportDescriptors(typTiskDoklK, modul, typDoklFormId)) {
			WSValueObjectBL rdBL = dokladBL.getVoBL(WSFormInfoSettings.getFormInfoByCode(rd.getFormInfoCode()).getId());
			ReportDescriptor report = convertReportDescriptor(rd, rdBL, requestArgs.getRequestContext());
			result.add(report);
		}
		return result;
	}

	@Override
	protected WSValueObject cloneVo(WSValueObjectBL voBl, WSValueObject original)
			throws WSBusinessException {
		return voBl.cloneVo(original);
	}

	/**
	 * Extends the inherited action list with mail sending, but only when canSendEmail allows it
	 * for this request.
	 */
	@Override
	public Collection<ActionDescriptor> getActions(RequestArgs requestArgs, Object instance) throws WSBusinessException {
		Collection<ActionDescriptor> actions = super.getActions(requestArgs, instance);
		if (canSendEmail(requestArgs)) {
			actions.add(createOdeslaniDokladuActionDesc(getVoBL(requestArgs.getRequestContext()).getBundle()));
		}
		return actions;
	}
	
	/**
	 * The action needs a selected instance, is flagged for mobile use and is served from its own
	 * "/odeslani-dokladu" URL instead of the generic action endpoint.
	 */
	private ActionDescriptor createOdeslaniDokladuActionDesc(WSBundle bundle) {
		String actionName = bundle.getLabelTitle("odeslaniDokladu");
		return new ActionDescriptor("odeslani-mailem", actionName, ActionMakesSense.ONLY_WITH_INSTANCE, true, ActionDescriptorIsService.ON_MOBILE).withOwnUrl("/odeslani-dokladu");
	}

	@Override
	public boolean supportsSuggest(RequestArgs requestArgs) {
		return true;
	}

	/**
	 * Asks the project whether the services feature privilege applies to the form id of the
	 * current logic; the cast assumes the project is an UctoProject.
	 */
	public boolean getCanSluzby(RequestArgs requestArgs) {
		WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
		return ((UctoProject) voBL.getProject()).hasFeaturePrivilegeOrUndefinedFeature(voBL.getFormInfo().getId(), UctoPristPravaFeatures.Sluzby);
	}

	@Override
	public boolean getCanVazby(RequestArgs requestArgs) {
		WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
		return ((UctoProject) voBL.getProject()).hasFeaturePrivilegeOrUndefinedFeature(voBL.getFormInfo().getId(), UctoPristPravaFeatures.Vazby);
	}

	/**
	 * Throws WSBusinessException when the services privilege check fails; returns silently
	 * otherwise.
	 */
	public void assertSecuritySluzby(RequestArgs requestArgs) throws WSBusinessException {
		boolean canSluzby = getCanSluzby(requestArgs);
		assertSecurity(canSluzby, requestArgs);
	}

	public void assertSecurityVazby(RequestArgs requestArgs) throws WSBusinessException {
		boolean canVazby = getCanVazby(requestArgs);
		assertSecurity(canVazby, requestArgs);
	}

	/**
	 * The access-denied text is looked up under "akcePristupOdepren", and the Czech default is
	 * used when the bundle has no entry.
	 */
	private void assertSecurity(boolean canAction, RequestArgs requestArgs) throws WSBusinessException {
		if(!canAction) {
			WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
			String msgKey = "akcePristupOdepren";
			String errMsg = voBL.getMessage(msgKey, "K této akci nemáte přístup.");
			throw new WSBusinessException(errMsg);
		}
	}
	
	/**
	 * Returns the e-mail of the document's company, or null when there is no company or its e-mail
	 * is blank.
	 */
	public String vychoziEmailFirmy(WSIdable dokladIdable, RequestArgs requestArgs) {
		Doklad doklad = (Doklad) dokladIdable;
		if((doklad.getFirma() != null) && !WSValidationUtil.isBlank(doklad.getFirma().getEmail())) {
			return doklad.getFirma().getEmail();
		}
		
		return null;
	}
	
	/**
	 * Each contact of the document's company that has a non-blank e-mail becomes a value pair of
	 * its id as text and its sending address. The method returns null, not an empty list, when
	 * there is no company, no contact set or no usable contact.
	 */
	public List<SimpleValue> emailyKontaktu(WSIdable dokladIdable, RequestArgs requestArgs) {
		Doklad doklad = (Doklad) dokladIdable;
		if(doklad.getFirma() != null) {
			Set<Kontakt> kontakty = doklad.getFirma().getKontakty();
			if(kontakty != null) {
				List<SimpleValue> result = new ArrayList<>();
				for(Kontakt kontakt : kontakty) {
					if(!WSValidationUtil.isBlank(kontakt.getEmail()))
						result.add(new SimpleValue(""+kontakt.getId(), kontakt.getEmailForSending()));
				}
				if(!result.isEmpty()) {
					return result;
				}
			}
		}
		
		return null;
	}

	/**
	 * Chooses the default contact id for the mail dialog. The document's own contact person wins
	 * when its e-mail is not null. Failing that, the company's primary contact is used if its
	 * e-mail is not blank; otherwise null is returned.
	 */
	public String vychoziKontakt(WSIdable dokladIdable, RequestArgs requestArgs) throws WSBusinessException {
		WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
		Doklad doklad = (Doklad) dokladIdable;

		Kontakt kontaktOsoba = doklad.getKontaktOsoba();
		if((kontaktOsoba != null) && (kontaktOsoba.getEmail() != null)) {
			return ""+kontaktOsoba.getId();
		}
		
		if(doklad.getFirma() != null) {
			// The filter limits the search to the document's company and to contacts marked
			// primary, and findFirstTO takes the first match.
			WSFilters.WSFilter filter = WSFilters.and(WSFilters.eq("firma", doklad.getFirma()), WSFilters.eq("primarni", true));
			KontaktBLImpl kontaktBl = (KontaktBLImpl) voBl.getVoBL(4003);
			Kontakt primarniKontakt = kontaktBl.findFirstTO(filter);
			if((primarniKontakt != null) && !WSValidationUtil.isBlank(primarniKontakt.getEmail())) {
				return ""+primarniKontakt.getId();
			}
		}
		
		return null;
	}

	/**
	 * Resolves a contact id to an e-mail only among contacts of the document's company, so an id
	 * that belongs to another company, or any id when the document has no company, yields null.
	 */
	public String emailKontaktu(String idKontaktu, WSIdable dokladIdable, RequestArgs requestArgs) throws WSBusinessException {
		WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
		Doklad doklad = (Doklad) dokladIdable;
		
		if(doklad.getFirma() != null) {
			WSFilters.WSFilter filter = WSFilters.and(WSFilters.eq("firma", doklad.getFirma()), WSFilters.eq("id", idKontaktu));
			KontaktBLImpl kontaktBl = (KontaktBLImpl) voBl.getVoBL(4003);
			Kontakt kontakt = kontaktBl.findFirstTO(filter);
			if((kontakt != null) && !WSValidationUtil.isBlank(kontakt.getEmail())) {
				return kontakt.getEmail();
			}
		}
		
		return null;
	}
	
	
	/**
	 * Builds mail data with no template and no extra parameters, passes an attachment count of 1,
	 * and keeps only the subject, which is the one a real send without a custom subject would use.
	 */
	public String vychoziPredmet(WSIdable dokladIdable, RequestArgs requestArgs) throws WSBusinessException {
		WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
		List<WSValueObject> vos = Collections.singletonList((WSValueObject) dokladIdable);
		return new MailUtil().prepareMailData(voBL, null, vos, Collections.emptyMap(), 1).getSubject();
		
	}
	
	public String nazevPrilohyPdf(WSIdable dokladIdable, RequestArgs requestArgs) throws WSBusinessException {
		Doklad doklad = (Doklad) dokladIdable;
		
		return nazevPrilohy(doklad, requestArgs, name -> new MailUtil().pdfFilename(name));
	}

	/**
	 * Returns null for documents that cannot carry ISDOC, which lets the dialog hide the ISDOCX
	 * attachment.
	 */
	public String nazevPrilohyIsdocx(WSIdable dokladIdable, RequestArgs requestArgs) throws WSBusinessException {
		Doklad doklad = (Doklad) dokladIdable;
		
		if(IsDocHelper.isDoklIsdocable(doklad)) {		
			return nazevPrilohy(doklad, requestArgs, name -> new MailUtil().isdocxFilename(name));
		} else {
			return null;
		}
	}
	
	/**
	 * Builds a report descriptor for the single document in the user's language and installs it on
	 * the logic's shared report adapter before asking for the attachment name. The order matters
	 * because the adapter derives the name from the descriptor currently set on it. The supplied
	 * function then turns that base name into a PDF or ISDOCX file name.
	 */
	private String nazevPrilohy(Doklad doklad, RequestArgs requestArgs, Function<String, String> toAttachmentName) throws WSBusinessException {
		WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
		WSReportDescriptor reportDescriptor = createReportDescriptor(Collections.singletonList(doklad), voBL, requestArgs.getRequestContext().getUserContext().getLangCode());
		WSReportAdapterImpl adapter = (WSReportAdapterImpl) voBL.getReportAdapter();
		adapter.setReportDescriptor(reportDescriptor);
		return toAttachmentName.apply(adapter.getAttachmentName(Collections.singletonList(doklad)));
	}
	
	/**
	 * Lists the file names of stored attachments marked for export. The list is filled only when
	 * the logic supports attachments and the project grants read privilege on form 1029; otherwise
	 * it is empty.
	 */
	public List<String> getOdesilatelnePrilohy(WSIdable dokladIdable, RequestArgs requestArgs) throws WSBusinessException{
		Doklad doklad = (Doklad) dokladIdable;
		WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
		
		List<String> result = new ArrayList<>();

		if((voBl instanceof PrilohableBL) && baseService.getProject().hasReadPrivilege(1029)) {
			PrilohaBLImpl prilohaBL = (PrilohaBLImpl) voBl.getVoBL(1029);
			List<Priloha> prilohy = prilohaBL.readPrilohyProExport(doklad);
			for (Priloha priloha : prilohy) {
				result.add(priloha.getNazSoub());
			}
		}
		
		return result;
	}
	
	/**
	 * Sends one mail per document, in list order. The first failure stops the loop, and the mails
	 * sent before it are not undone.
	 */
	public void sendEmail(List<WSIdable> idables, List<String> recipients, List<String> ccRecipients, String subject, String content, String sablonaMail, String reportLang, RequestArgs requestArgs) throws WSBusinessException {
		for (WSIdable idable : idables) {
			sendEmail(idable, recipients, ccRecipients, subject, content, sablonaMail, reportLang, requestArgs);
		}
	}
	
	/**
	 * When only copy recipients are given, they are moved to the main recipient list, so for
	 * example To=[] and Cc=[a] is sent as To=[a]. A mail with no recipient at all is rejected with
	 * a MailException before any PDF is generated.
	 */
	public void sendEmail(WSIdable dokladIdable, List<String> recipients, List<String> ccRecipients, String subject, String content, String sablonaMail, String reportLang, RequestArgs requestArgs) throws WSBusinessException {
		// Always empty here, so no blind copies are added by this method.
		List<String> bccRecipients = new ArrayList<>();
		if (recipients.isEmpty() && !ccRecipients.isEmpty()) {
			recipients = ccRecipients;
			ccRecipients = Collections.emptyList();
		}
		
		WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
		
		if (recipients.isEmpty()) {
			throw new MailException(voBl.getMessage("recipientIsMissing", "Musí být uveden alespoň jeden adresát."));
		}

		
		Doklad doklad = (Doklad) dokladIdable;
		UctoProject project = (UctoProject) voBl.getProject();
		// The settings valid on the document's issue date are fetched and later passed to
		// prepareRecipients.
		Nastaveni nastaveni = project.getNastaveni(doklad.getDatVyst(), null);
		
		ParametersHolder parameters = new ParametersHolder();
		// A blank language is ignored, so report language selection falls back to the user's
		// language in allReports.
		if(!WSStringUtils.isEmpty(reportLang)) {
			parameters.getParameter(ReportParameters.class).setReportLang(reportLang);
		}
		
		FileResult isdocx = null;
		// ISDOCX is generated only when the document asks for it as a mail attachment and
		// IsDocHelper confirms it is ISDOC-capable.
		if (doklad.isIsdocPrilohaMailu() && IsDocHelper.isDoklIsdocable(doklad)) {
			isdocx = generateIsdoc(voBl, Collections.singleton(doklad).iterator(), requestArgs.getRequestContext(), parameters, true);			
		}
		
		// The ISDOCX is appended after the PDFs, so pdfs.size() below counts both generated files
		// but not the stored attachments added later.
		List<FileResult> pdfs = generatePdfsForSingleVo(voBl, doklad, requestArgs, parameters);
		if (isdocx != null) {
			pdfs.add(isdocx);
		}
	
		Map<String, Object> params = new HashMap<>();
		// Content and subject override the template only when they are not blank; otherwise the
		// template or default text from prepareMailData applies.
		if (WSStringUtils.trimToNull(content) != null) {
			params.put("content", content);
		}
		if (WSStringUtils.trimToNull(subject) != null) {
			params.put("subject", subject);
		}
		
		SablonaMail sablona = null;
		// A template given by name or id is resolved the way an import would resolve it, and an
		// unknown value throws instead of silently sending without the template.
		if (!WSStringUtils.isEmpty(sablonaMail)) {
			sablona = new FindObjectLikeImport<SablonaMail>(
					(SablonaMailBLImpl) voBl.getVoBL(1053))
					.withIdParamName("sablona")
					.throwExceptionIfNotFound()
					.forString(sablonaMail);
		}
		
		
		MailData mailData = new MailUtil().prepareMailData(voBl, null, Collections.singletonList(doklad), params, pdfs.size(), sablona);
		
		Mail.Builder builder = new Mail.Builder()
				.setSender(mailData.getSender())
				.setSubject(mailData.getSubject())
				.addRecipients(recipients)
				.addCcRecipients(ccRecipients)
				.addBccRecipients(bccRecipients)
				.setContentHtml(mailData.getContentHtml())
				.setContentText(mailData.getContentText())
				.addAttachments(pdfs)
				.prepareRecipients(nastaveni);
		
		// Stored attachments are added under the same privilege condition as
		// getOdesilatelnePrilohy, so the dialog lists exactly the files that are sent. Their data
		// is read through form 1030, and an IOException aborts the whole send as a
		// WSBusinessException.
		if((voBl instanceof PrilohableBL) && baseService.getProject().hasReadPrivilege(1029)) {
			PrilohaBLImpl prilohaBL = (PrilohaBLImpl) voBl.getVoBL(1029);
			
			try {
				List<Priloha> prilohy = prilohaBL.readPrilohyProExport(doklad);

				PrilohaDataBLImpl prilohaDataBL = (PrilohaDataBLImpl) prilohaBL.getVoBL(1030);
				for (Priloha priloha : prilohy) {
					FileResult add = new FileResult(priloha.getNazSoub(), priloha.getContentType(), prilohaDataBL.getDataAsByteArray(priloha.getData()));
					builder.addAttachment(add);
				}
				
			} catch (IOException e) {
				throw new WSBusinessException(e);
			}
			
		}
		
				
		Mail mail = builder.build();
		
		// Sending happens before any state change, so a failed send leaves an invoice in its
		// previous mail state.
		new MailerTool().send(mail, getSmtpConf(requestArgs));
		
		// zmena stavu emailu
		if (doklad instanceof DoklFak) {
			// Only invoices track a mail state, so other document types are sent without any
			// status change.
			markDokladAsSent(voBl, (DoklFak) doklad);		
		}
	}

	/**
	 * Automatic sending begins with canSendAutoEmail. It then handles only invoices whose mail
	 * state is "stavMail.odeslat" and that have at least one address; any other document is
	 * skipped with a log entry or silently, without an exception.
	 */
	public void autoSendEmail(WSIdable dokladIdable, RequestArgs requestArgs) throws WSBusinessException {
		LOG.debug("Preparing to send mail with document {} (id={})", dokladIdable, dokladIdable.getId());
		canSendAutoEmail(requestArgs);
		
		Doklad doklad = (Doklad) dokladIdable;
		if (!(doklad instanceof DoklFak)) {
			LOG.warn("Automatic sending of documents is supported only for invoices.");
			return;
		}
		
		DoklFak doklFak = (DoklFak) doklad;
		if (!"stavMail.odeslat".equals(doklFak.getStavMailK())) {
			return; 
		}
				
		List<String> emails = doklad.getEmails();
		if (emails.isEmpty()) {
			LOG.warn("No email address found for invoice: " + dokladIdable.getId() + ", " + dokladIdable);
			return;
		}
		
		if (LOG.isInfoEnabled())
			LOG.info("Sending mail for invoice: " + dokladIdable.getId() + ", " + dokladIdable.toString() + ". Recipients: " + StringUtils.join(emails, ", "));
		
		// Uses the document's own addresses with no copies and no custom subject, content,
		// template or language, so every text comes from prepareMailData defaults.
		sendEmail(dokladIdable, emails, Collections.<String> emptyList(), null, null, null, null, requestArgs);
		
		WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
		markDokladAsSent(voBl, doklFak);
	}

	/**
	 * Runs inside a business transaction. The invoice is refreshed from storage before its state
	 * changes to "stavMail.odeslano", so the update is based on current data instead of the copy
	 * loaded before the mail was built.
	 */
	private void markDokladAsSent(WSValueObjectBL voBl, final DoklFak doklFak)
			throws WSBusinessException {
		voBl.doBusinessTask(new WSBusinessTxTask<Void>() {
			@Override
			public Void execute() throws WSBusinessException, WSDaoException {
				voBl.refresh(doklFak);
				doklFak.setStavMailK("stavMail.odeslano");
				voBl.update(doklFak);
				return null;
			}
		});
	}
	
	@SuppressWarnings("unused")
	public void autoSendEmails(AsyncEventParameters parameters, RequestArgs requestArgs) throws WSBusinessException {
	}
	
	@SuppressWarnings("unused")
	public List<WSIdable> findAutoSendable(AsyncEventParameters parameters, RequestArgs requestArgs) throws WSBusinessException {
		return null;
	}

	
	/**
	 * Returns every record of this evidence whose mail state is "stavMail.odeslat". It returns
	 * null instead of a list when the project's license does not support automatic communication.
	 */
	public List<WSIdable> findAutoSendable(RequestArgs requestArgs) throws WSBusinessException {
		canSendAutoEmail(requestArgs);
		
		WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
		
		UctoProject project = (UctoProject) voBl.getProject();
		if(!project.isAutomatickaKomunikaceSupported()) {
			LOG.warn("Automatic sending of invoices is NOT supported in this license.");
			return null;
		}

		return voBl.readTO(WSFilters.eq("stavMailK", "stavMail.odeslat"));
	}

	public List<WSIdable> findEetAutoSendable(RequestArgs requestArgs) throws WSBusinessException {
		DokladBLImpl voBL = (DokladBLImpl) getVoBL(requestArgs.getRequestContext());
		return voBL.findEetAutoSendable();
	}

	/**
	 * The QR content is produced by the document logic; isCelkem is passed through unchanged.
	 */
	public String getDokladQRCode(WSIdable dokladIdable, RequestArgs requestArgs, boolean isCelkem) throws WSBusinessException {
		DokladBL voBL = (DokladBL) getVoBL(requestArgs.getRequestContext());
		Doklad doklad = (Doklad) dokladIdable;
		return voBL.getDokladQRCode(doklad, isCelkem);
	}

	/**
	 * Writes a PNG image of the given size for the given text straight to the caller's stream and
	 * leaves the stream open.
	 */
	public void generateQRImage(String contents, int size, OutputStream out) throws Exception {
		new QRGenerator().generatePng(contents, size, out);
	}

	/**
	 * Without an explicit report name, the report is taken from the first non-null entry of the
	 * first non-empty list in the per-document map. That report receives every document in the map
	 * as its data, and its title is initialized through a newly created adapter. When a name is
	 * given, or no document yields a report, the superclass builds the descriptor.
	 */
	@Override
	protected WSReportDescriptor createReportDescriptor(List<? extends WSValueObject> data, WSReportImpl reportBL, WSValueObjectBL logika, ReportParameters reportParameters) throws WSBusinessException {
		boolean isSpecified = !WSValidationUtil.isBlank(reportParameters.getReportName());
		if(!isSpecified) {
			String localeCode = reportBL.getLocaleCode();
			Map<WSValueObject, List<Exportable>> reportBLsMap = TiskDokladuHelper
					.createReportBLsByDoklad(logika, data.iterator(), true, localeCode);

			Exportable doklReportBL = null;

			for (List<Exportable> reportBLlist : reportBLsMap.values()) {
				if (reportBLlist != null && reportBLlist.size() > 0) {
					doklReportBL = reportBLlist.get(0);
					if (doklReportBL != null)
						break;
				}
			}

			if (doklReportBL != null) {
				List<WSValueObject> dataList = new ArrayList<WSValueObject>(
						reportBLsMap.keySet());
				doklReportBL.setData(dataList);
				
				WSReportDescriptor reportDescriptor =  doklReportBL.getReportDescriptor();
				WSReportAdapterImpl reportAdapter = (WSReportAdapterImpl) logika.createReportAdapter();
				reportAdapter.setReportDescriptor(reportDescriptor);
				reportBL.initTitle(reportDescriptor, reportAdapter);
				return reportDescriptor;
			}
		}
		return super.createReportDescriptor(data, reportBL, logika, reportParameters);
	}

	/**
	 * Delegates the EET submission of one document to OdeslaniEETHelper and wraps its success
	 * flag, messages and statistics into an import result in the requested media type.
	 */
	public Evidence.ImportResultWrapper sendEet(WSIdable dokladIdable, RequestArgs requestArgs, MediaType resultType) throws WSBusinessException {
		RequestContext context = requestArgs.getRequestContext();
		DokladBLImpl bl = (DokladBLImpl) getVoBL(context);
		OdeslaniEETHelper helper = new OdeslaniEETHelper(bl);
		OdeslaniEETHelper.OdeslaniEETResult result = helper.odeslatDokladEetForServerUsage(dokladIdable);
		return createResult(bl, (WSValueObject) dokladIdable, result.success, result.results, result.importStats, requestArgs, resultType);
	}

	/**
	 * Returns false without sending unless the document supports EET, its EET type is the regular
	 * or the simplified one, and the document reports itself as due for EET. True means a
	 * submission was made; the returned result is discarded, while exceptions still propagate.
	 */
	public boolean autoSendEet(WSIdable dokladIdable, RequestArgs requestArgs)
			throws WSBusinessException {
		Doklad doklad = (Doklad) dokladIdable;
		if(!(doklad instanceof WSEetable)) return false;

		WSEetable dEet = (WSEetable) doklad;
		boolean jeTyp = "eetTyp.anoBezny".equals(dEet.getEetTypK())
						|| "eetTyp.anoZjednoduseny".equals(dEet.getEetTypK());
		if(!jeTyp) return false;
		if(!doklad.isDokladKOdeslaniEet()) return false;

		sendEet(dokladIdable, requestArgs, MediaType.APPLICATION_XML_TYPE);
		return true;
	}


	@Override
	protected Set<String> getCollectionPropertyNames(RequestArgs requestArgs) {
		// Adds the document-item collection, whose property name the document logic supplies, to
		// the inherited set, so the items are treated as a nested collection.
		Set<String> collectionPropertyNames = super.getCollectionPropertyNames(requestArgs);
		DokladBLImpl voBL = (DokladBLImpl) getVoBL(requestArgs.getRequestContext());
		collectionPropertyNames.add(voBL.getPolozkyDokladuPropertyName());
		return collectionPropertyNames;
	}

	/**
	 * Recalculates whether incoming orders can be fulfilled, and is allowed only for the
	 * OBJEDNAVKA_IN evidence. The services privilege and the concurrency guard under key
	 * "PREP-REAL" are checked even on a dry run, which skips only the update. Any other evidence
	 * type gets a message naming the allowed evidence type.
	 */
	public void prepocitatRealizovatelnost(RequestArgs requestArgs, boolean dryRun) throws WSBusinessException {
		WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
		if (EvidenceType.OBJEDNAVKA_IN == getEvidenceType()) {
			assertSecuritySluzby(requestArgs);
			assertConcurrentQueryCall(requestArgs, "PREP-REAL");

			if (!dryRun) {
				((DoklObchBLImpl) voBL).updateRefreshRealizovano();
			}
		} else {
			String msg = voBL.getMessage("akceEvidenceList", "Akce je dostupná pro evidence: %p", new Object[]{EvidenceType.OBJEDNAVKA_IN});
			throw new WSBusinessException(msg);
		}
	}

}

/*
 * Runs a Dotaz query for the API and points this helper at the query's view business layer, so
 * that later list calls read the query result. zavolatDotaz fills the query's parameters from the
 * request through fillParams, getSingleValue or getMultiValues, normalizeThrowIfMandatoryMissing
 * and parseParamValue, then stores the view layer in dotazViewVoBl, which getVoBL returns from
 * then on. sendApiCallResultByMail checks the licence and the SMTP settings, runs the query
 * without the mail-only keys, lists the result, turns it into bytes for the requested DataType and
 * passes the file to AutomationMailSender. createSubEvidence binds a helper to a parent record's
 * id.
 */
package cz.talretro.server;

import static cz.talretro.dao.query.WSFilters.and;
import static cz.talretro.dao.query.WSFilters.contains;
import static cz.talretro.dao.query.WSFilters.ends;
import static cz.talretro.dao.query.WSFilters.eq;

import cz.talretro.api.DataType;
import cz.talretro.api.DetailParameters;
import cz.talretro.api.DotazEvidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.FileResult;
import cz.talretro.api.FormatParameters;
import cz.talretro.api.JavaScriptContentWrapper;
import cz.talretro.api.ListParameters;
import cz.talretro.api.ParametersHolder;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.SmtpConf;
import cz.talretro.api.SubEvidenceParams;
import cz.talretro.api.XmlContentWrapper;
import cz.talretro.api.XmlParameters;
import cz.talretro.exportimport.XmlReadValue;
import cz.talretro.server.automation.ApiCallMailResult;
import cz.talretro.server.automation.AutomationMailSender;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.service.importer.actions.FindObjectLikeImport;
import cz.talretro.service.vyk.impl.DotazViewBLImpl;
import cz.talretro.service.w.impl.DotazBLImpl;
import cz.talretro.service.w.impl.DotazParamBLImpl;
import cz.talretro.service.w.impl.DotazViewHelper;
import cz.talretro.stapler.export.xml2dbf.Xml2DbfWriter;
import cz.talretro.stapler.export.xml2xls.Xml2XlsWriter;
import cz.talretro.util.PaymentRequiredException;
import cz.talretro.util.WSUtils;
import cz.talretro.util.WSXMLLoader;
import cz.talretro.util.WSXMLUncorrectException;
import cz.talretro.vo.WSFormInfoBeanKey;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.WSRelation;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.w.Dotaz;
import cz.talretro.vo.w.DotazParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;

public class DotazEvidenceHelper extends EvidenceHelper implements DotazEvidence {

	/**
	 * Holds the view business layer set by zavolatDotaz; while it is non-null, getVoBL returns it
	 * instead of the inherited one. Only renderApiCallResult clears it, so a helper set up by
	 * zavolatDotaz keeps serving the query view.
	 */
	private WSValueObjectBL dotazViewVoBl;

	public DotazEvidenceHelper(final CompanyContextImpl companyContext, final int formId, final EvidenceType evidenceType,
			final String evidenceName) {
		super(companyContext, formId, evidenceType, evidenceName);
	}

	/**
	 * Gives the query view layer once zavolatDotaz has run, and the parent's business layer before
	 * that or after renderApiCallResult has cleared the field.
	 */
	@Override
	public WSValueObjectBL getVoBL(final RequestContext requestContext) {
		return dotazViewVoBl!=null ? dotazViewVoBl : super.getVoBL(requestContext);
	}

	public void zavolatDotaz(final String dotazId, final Map<String, List<String>> params, RequestArgs requestArgs) throws WSBusinessException {
		DotazBLImpl dotazBL = (DotazBLImpl) getVoBL(requestArgs.getRequestContext());
		// The query is found from a string such as "code:" plus its code, as createSubEvidence
		// passes; throwExceptionIfNotFound makes a missing query fail here instead of giving null.
		Dotaz dotazVo = (Dotaz) new FindObjectLikeImport(dotazBL).throwExceptionIfNotFound().forString(dotazId);
		zavolatDotaz(dotazVo, params, requestArgs);
	}

	/**
	 * Casts the identifiable to Dotaz, so only Dotaz instances are accepted. It fills the
	 * parameters, picks the view form by evidence name and stores the view layer in the field,
	 * which changes what later getVoBL and list calls read.
	 */
	public void zavolatDotaz(WSIdable dotazIdable,final Map<String, List<String>> params, RequestArgs requestArgs) throws WSBusinessException {
		DotazBLImpl dotazBL = (DotazBLImpl) getVoBL(requestArgs.getRequestContext());
		Dotaz dotaz = (Dotaz) dotazIdable;
		dotaz=fillParams(dotaz, dotazBL, params);
		DotazViewBLImpl dotazViewBL = (DotazViewBLImpl) dotazBL.getVoBL(getDotazyViewFormId());
		dotazViewBL.setDotaz(dotaz);
		dotazViewVoBl = dotazViewBL;
	}

	@Override
	public void sendApiCallResultByMail(String dotazId, DataType dataType, final Map<String, List<String>> params,
			RequestArgs requestArgs) throws WSBusinessException {
		DotazBLImpl dotazBL = (DotazBLImpl) getVoBL(requestArgs.getRequestContext());
		// The licence check comes before the SMTP lookup and before any query is run, so a missing
		// licence fails with PaymentRequiredException without doing any work.
		if (!dotazBL.getUctoProject().isUzivDotazyMailSupported()) {
			throw new PaymentRequiredException(
					dotazBL.getMessage("uzivDotazyMailNeniLicence",
							"Odesílání výsledku uživatelského dotazu mailem není povoleno na licenci."));
		}
		SmtpConf smtpConf = getSmtpConf(requestArgs);
		if (smtpConf == null) {
			throw new WSBusinessException(
					dotazBL.getMessage("smtpConfigNotFound", "Nebylo nalezeno nastavení pro SMTP."));
		}
		Dotaz dotaz = (Dotaz) new FindObjectLikeImport(dotazBL).throwExceptionIfNotFound().forString(dotazId);
		ApiCallMailResult result = renderApiCallResult(dotaz, dataType, params, requestArgs);
		// Gets the original params, including the mail keys that targetParams strips for the
		// query, so the sender can read recipients, subject and body from them.
		new AutomationMailSender((UctoBLImpl)dotazBL).send(result, params, smtpConf);
	}

	/**
	 * Runs the query, lists it with export parameters and wraps the bytes as a file. The finally
	 * block clears dotazViewVoBl even when listing throws, so the helper returns to the inherited
	 * business layer.
	 */
	private ApiCallMailResult renderApiCallResult(Dotaz dotaz, DataType dataType, final Map<String, List<String>> params,
			RequestArgs requestArgs) throws WSBusinessException {
		try {
			zavolatDotaz(dotaz, targetParams(params), requestArgs);
			ParametersHolder parameters = createExportParameters();
			Object result = list(requestArgs, null, 0L, dataType, parameters);
			return new ApiCallMailResult(toFileResult(dotaz, dataType, result, params));
		} finally {
			dotazViewVoBl = null;
		}
	}

	/**
	 * Builds parameters for a full-detail listing with no relations and no addon info.
	 */
	private ParametersHolder createExportParameters() {
		ParametersHolder parameters = new ParametersHolder();
		// The return values of this call and the XmlParameters and FormatParameters calls are not
		// used; they are made only for what getParameter does on the holder.
		parameters.getParameter(ListParameters.class);
		DetailParameters dp = parameters.getParameter(DetailParameters.class);
		dp.setInfo(ListParameters.Info.full);
		dp.setRelations(Collections.emptySet());
		dp.setAddonInfo(Collections.emptySet());
		parameters.getParameter(XmlParameters.class);
		parameters.getParameter(FormatParameters.class);
		return parameters;
	}

	/**
	 * Works on a HashMap copy, so the caller's map keeps the mail keys. Removing them keeps
	 * mailTo, mailSubject and similar keys from being read as query parameter values.
	 */
	private Map<String, List<String>> targetParams(Map<String, List<String>> params) {
		Map<String, List<String>> targetParams = new HashMap<>(params);
		targetParams.remove("mailTo");
		targetParams.remove("mailCc");
		targetParams.remove("mailBcc");
		targetParams.remove("mailSubject");
		targetParams.remove("mailBody");
		targetParams.remove("mailFileName");
		return targetParams;
	}

	private FileResult toFileResult(Dotaz dotaz, DataType dataType, Object result, Map<String, List<String>> params)
			throws WSBusinessException {
		// Uses the first mailFileName value unless it is blank; otherwise the name is the query
		// code followed by dataType.getSuffix().
		String fileName = StringUtils.defaultIfBlank(
				WSUtils.getFirstOrNull(params.get("mailFileName")),
				dotaz.getKod() + dataType.getSuffix());
		return new FileResult(fileName, dataType.getContentType(), toBytes(dataType, result));
	}

	/**
	 * Picks the conversion from the runtime type of the list result, in the order shown. Anything
	 * else becomes its UTF-8 text, and a null result becomes the text "null". IO and XML errors
	 * are rethrown as WSBusinessException.
	 */
	private byte[] toBytes(DataType dataType, Object result) throws WSBusinessException {
		try {
			if (result instanceof XmlContentWrapper) {
				return xmlToBytes(dataType, ((XmlContentWrapper)result).getContent());
			} else if (result instanceof JavaScriptContentWrapper) {
				return readBytes(((JavaScriptContentWrapper)result).getContent());
			} else if (result instanceof InputStream) {
				return readBytes((InputStream)result);
			} else if (result instanceof byte[]) {
				return (byte[])result;
			} else if (result instanceof FileResult) {
				return readBytes(((FileResult)result).data);
			} else {
				return String.valueOf(result).getBytes(StandardCharsets.UTF_8);
			}
		} catch (IOException | WSXMLUncorrectException e) {
			throw new WSBusinessException(e);
		}
	}

	private byte[] xmlToBytes(DataType dataType, InputStream xml) throws IOException, WSXMLUncorrectException {
		// Only xls, xlsx and dbf need conversion; every other type returns the XML bytes as they
		// are.
		if (dataType != DataType.xls && dataType != DataType.xlsx && dataType != DataType.dbf) {
			return readBytes(xml);
		} else {
			Document document = WSXMLLoader.getDOM(xml, true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (dataType == DataType.dbf) {
				new Xml2DbfWriter().write(document.getDocumentElement(), out);
			} else {
				// The boolean picks xlsx output when true and xls output when false.
				new Xml2XlsWriter(dataType == DataType.xlsx).write(document.getDocumentElement(), out);
			}
			return out.toByteArray();
		}
	}

	private byte[] readBytes(InputStream inputStream) throws IOException {
		// try-with-resources closes the given stream after it has been read in full, so callers
		// must not read it again.
		try (InputStream data = inputStream) {
			return IOUtils.toByteArray(data);
		}
	}

	private int getDotazyViewFormId() {
		// Returns 30060 for the "zmeny" evidence name and 30021 for any other name.
		return isDotazZmeny(evidenceName) ? 30060 : 30021;
	}

	private Dotaz fillParams(final Dotaz dotaz, final DotazBLImpl dotazBL,
			final Map<String, List<String>> queryParams) throws WSBusinessException {
		// A query without parameters is returned as it is, without calling cloneVo.
		if (dotaz.getParams().isEmpty()) {
			return dotaz;
		}
		// Values are filled into the object returned by cloneVo, while the loop reads the
		// definitions from the passed dotaz. Each parameter looks up its values by its kod in the
		// query map; isMohutnostN picks the array form.
		Dotaz outputDotaz = (Dotaz) dotazBL.cloneVo(dotaz);
		for (DotazParam param : dotaz.getParams()) {
			if (!param.isMohutnostN()) {
				Object value = getSingleValue(param, queryParams.get(param.getKod()), dotazBL);
				DotazViewHelper.fillParam(outputDotaz, param, value);
			} else {
				Object[] values = getMultiValues(param, queryParams.get(param.getKod()), dotazBL);
				DotazViewHelper.fillParam(outputDotaz, param, values);
			}
		}
		return outputDotaz;
	}

	private Object getSingleValue(DotazParam param, List<String> paramInQuery, final DotazBLImpl dotazBL)
			throws WSBusinessException {
		paramInQuery = normalizeThrowIfMandatoryMissing(param, paramInQuery, dotazBL);
		// Two values for a single-value parameter are an error. An empty list is not: it leads to
		// a null value.
		if (paramInQuery.size()>1) {
			throw new WSBusinessException(dotazBL.getMessage("paramPouzeJednou",
					"Parametr [%p] musí být uveden právě jednou", param.getKod()));
		}
		// Gives null when the parameter is optional and has no value and no default. String,
		// integer and numeric types then pass the null on as the value.
		String paramValueStr = WSUtils.getFirstOrNull(paramInQuery);
		return parseParamValue(param, paramValueStr, dotazBL);
	}

	private Object[] getMultiValues(DotazParam param, List<String> paramsInQuery, final DotazBLImpl dotazBL)
			throws WSBusinessException {
		// Each remaining value is parsed on its own, keeping the order of the request. An optional
		// parameter with no values and no default gives an empty array.
		paramsInQuery = normalizeThrowIfMandatoryMissing(param, paramsInQuery, dotazBL);
		List<Object> list = new ArrayList<Object>();
		for (String p : paramsInQuery) {
			Object o = parseParamValue(param, p, dotazBL);
			list.add(o);
		}
		return list.toArray();
	}

	/**
	 * Drops blank values first, so a parameter sent as an empty string counts as missing. If
	 * nothing is left and a default exists, the default becomes the only value. Example: optional,
	 * default "5", request value "" gives ["5"]; mandatory, no default, no value throws the
	 * parametrPovinny message.
	 */
	private List<String> normalizeThrowIfMandatoryMissing(DotazParam param, List<String> params,
			final DotazBLImpl dotazBL) throws WSBusinessException {
		params = WSUtils.filterNotBlank(params);
		if (WSUtils.isNullOrEmpty(params) && param.getVychozi()!=null) {
			params = Collections.singletonList(param.getVychozi());
		}
		if (param.isPovinny() && WSUtils.isNullOrEmpty(params)) {
			String msg = dotazBL.getMessage("parametrPovinny", "Parametr %p je povinný.", param.getKod());
			throw new WSBusinessException(msg);
		}
		return params;
	}

	/**
	 * Maps the parameter's type key to a Java value; an unknown key throws paramNeznamy. The
	 * WSBusinessException branch rethrows unchanged so that message is not wrapped again by the
	 * generic catch below.
	 */
	private Object parseParamValue(DotazParam param, String paramValueStr, final DotazBLImpl dotazBL)
			throws WSBusinessException {
		final String typ = param.getTypParamK();
		try {
			if ("datazTypParam.string".equals(typ)) {
				return paramValueStr;
			} else if ("datazTypParam.integer".equals(typ)) {
				// A null value stays null. A malformed number throws NumberFormatException, which
				// becomes the invalid-value message below.
				return paramValueStr == null ? null : Integer.valueOf(paramValueStr);
			} else if ("datazTypParam.numeric".equals(typ)) {
				return paramValueStr == null ? null : Double.valueOf(paramValueStr);
			} else if ("datazTypParam.logic".equals(typ)) {
				// parseBoolean gives true only for "true" in any letter case; null and any other
				// text give false.
				return Boolean.parseBoolean(paramValueStr);
			} else if ("datazTypParam.date".equals(typ)) {
				return XmlReadValue.parseDate(paramValueStr, param.getKod());
			} else if ("datazTypParam.object".equals(typ) || "datazTypParam.actId".equals(typ)) {
				// Looks up the bean key named on the parameter. For actId parameters without one,
				// it falls back to the master bean key of the parameter's query.
				WSFormInfoBeanKey dbk = dotazBL.getBeanKey(param.getBeanKey());
				if (dbk==null && "datazTypParam.actId".equals(typ)) {
					dbk = dotazBL.getBeanKey(param.getDotaz().getMasterBeanKey());
				}
				if (dbk==null) {
					//v pripade detailovych dotazu muze byt typ objektu 'actId', i kdyz je parametr
					//pripojen k hlavo dokladu
					return paramValueStr == null ? null : Integer.valueOf(paramValueStr);
				} else {
					WSValueObjectBL targetVoBL = dotazBL.getVoBL(dbk.getFormInfo().getId());
					// This lookup has no throwExceptionIfNotFound, so an unknown value gives null
					// and is handled below.
					WSValueObject obj = new FindObjectLikeImport(targetVoBL).forString(paramValueStr);
					if (obj!=null) {
						return obj.getId();
					} else {
						//aby to vratilo prazdny seznam
						return Integer.valueOf(-1);
					}
				}
			} else {
				throw new WSBusinessException(dotazBL.getMessage("paramNeznamy",
						"Neznámý typ parametru [%p].", typ));
			}
		} catch (NumberFormatException e) {
			throw new WSBusinessException(dotazBL.getMessage("paramNeplatnyFormat",
					"Neplatná hodnota parametru [%p]: '%p'", param.getKod(), paramValueStr));
		} catch (WSBusinessException e) {
			throw e;
		} catch (Exception e) {
			throw new WSBusinessException(dotazBL.getMessage("paramChyba",
					"Chyba při zpracování parametru [%p]: %p", param.getKod(), e.getMessage()));
		}
	}

	/**
	 * Compares exactly and case-sensitively; null gives false.
	 */
	static boolean isDotazZmeny(String subEvidenceName) {
		return "zmeny".equals(subEvidenceName);
	}


	/**
	 * Returns null when no query ends its uuid with "-ZMENY" and lists the parent's bean resource
	 * key in showBeanKeys, or when that query has no actId parameter.
	 */
	static DotazEvidenceHelper createSubEvidence(CompanyContextImpl context,
			RequestArgs requestArgs, SubEvidenceParams subEvidenceParams) throws WSBusinessException {
		String subEvidenceName = subEvidenceParams.getSubEvidenceName();
		DotazEvidenceHelper subEvidenceHelper = new DotazEvidenceHelper(context, 30018, EvidenceType.UZIVATELSKY_DOTAZ, subEvidenceName);
		WSValueObjectBL voBL = subEvidenceHelper.getVoBL(requestArgs.getRequestContext());
		WSValueObjectBL parentVoBL = voBL.getVoBL(subEvidenceParams.getParentFormId());
		//1) najit value objekt pro dotaz
		DotazBLImpl dotazBL = (DotazBLImpl) voBL.getVoBL(30018);
		Dotaz dotaz = (Dotaz) dotazBL.findFirstTO(
				and(
						ends("uuid", "-ZMENY"),
						contains("showBeanKeys", parentVoBL.getBeanResourceKey())));
		if (dotaz==null) {
			return null;
		}
		//2) najit parametr typu ACT_ID
		DotazParamBLImpl dotazParamBL = (DotazParamBLImpl)voBL.getVoBL(30019);
		DotazParam idParam = (DotazParam) dotazParamBL.findFirstTO(
				and(
						eq("dotaz", dotaz), eq("typParamK", "datazTypParam.actId")));
		if (idParam==null) {
			return null;
		}
		WSIdable parent = (WSIdable) subEvidenceParams.getParent();
		// The parent's id becomes the single value of the actId parameter, so the query runs for
		// that record only.
		List<String> values = Collections.singletonList(String.valueOf(parent.getId()));
		Map<String, List<String>> params = new HashMap<>();
		params.put(idParam.getKod(), values);
		// The call stores the view layer on the new helper, so the returned helper lists the query
		// result for the parent.
		subEvidenceHelper.zavolatDotaz("code:"+dotaz.getKod(), params, requestArgs);
		return subEvidenceHelper;
	}

	@Override
	protected boolean allowReadSubevidenceWithoutPrivileges(String evidenceName) {
		// Only the "zmeny" sub-evidence may be read without privileges.
		return isDotazZmeny(evidenceName);
	}

	@Override
	protected Map<WSRelation, EvidenceFactory> getExtraRelations(RequestArgs requestArgs,
			WSValueObjectBL voBL, WSValueObject parent) {
		Map<WSRelation, EvidenceFactory> relations = super.getExtraRelations(requestArgs,
				voBL, parent);
		// Adds a "reporty" relation only with read privilege 1035. The factory creates the
		// ReportEvidenceHelper only when the relation is used.
		if (getProject().hasReadPrivilege(1035)) {
			WSRelation relation = new WSRelation(1035, "reporty", "");
			relations.put(relation, () -> new ReportEvidenceHelper(companyContext, parent));
		}
		return relations;
	}
}

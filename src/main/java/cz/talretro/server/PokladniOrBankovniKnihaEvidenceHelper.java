/*
 * Shared base of the cash and bank book evidences. It supplies the default inputs of the book form
 * and renders the book as a PDF. Every method works on the request's DoklIntBLImpl business object
 * and reaches Bsp records through its getBspBL. kniha looks up the Bsp by code and reads balances
 * and records for the date range. It then fills a report with them and exports the form's default
 * report.
 */
package cz.talretro.server;

import cz.talretro.api.DataType;
import cz.talretro.api.DocumentReport;
import cz.talretro.api.FileResult;
import cz.talretro.api.RequestContext;
import cz.talretro.api.SimpleValue;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.IOrder;
import cz.talretro.dao.query.WSOrder;
import cz.talretro.reports.impl.WSReportDescriptor;
import cz.talretro.reports.impl.WSReportImpl;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.BspBLImpl;
import cz.talretro.service.dok.impl.DoklIntBLImpl;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.util.WSValidationUtil;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.dok.DoklInt;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A common predecessor of {@link PokladniKnihaEvidenceHelper} and
 * {@link BankovniKnihaEvidenceHelper}.
 */
public abstract class PokladniOrBankovniKnihaEvidenceHelper extends VirtualEvidenceHelper
{

	private static final Logger LOG = LoggerFactory.getLogger(PokladniOrBankovniKnihaEvidenceHelper.class);

	/**
	 * Constructor with a companyContext.
	 * 
	 * @param companyContext companyContext
	 * @param formId formId
	 */
	public PokladniOrBankovniKnihaEvidenceHelper(CompanyContextImpl companyContext, int formId)
	{
		super(companyContext, formId);
	}

	/**
	 * The start and end defaults are both produced by WSCalendarUtil.getActualCalendar.
	 */
	public Calendar getVychoziDatVystOd()
	{
		return WSCalendarUtil.getActualCalendar();
	}

	public Calendar getVychoziDatVystDo()
	{
		return WSCalendarUtil.getActualCalendar();
	}

	public String getVychoziBsp(RequestContext requestContext)
	{
		DoklIntBLImpl doklIntBL = (DoklIntBLImpl) getVoBL(requestContext);
		BspBLImpl bspBL = doklIntBL.getBspBL();
		try
		{
			// The default is the first Bsp found with no filter. When none exists or the lookup
			// fails, the failure is logged and the caller gets null.
			Bsp vychoziBsp = bspBL.findFirstTO(null);
			return vychoziBsp == null ? null : vychoziBsp.getKod();
		}
		catch (WSDaoException exc)
		{
			LOG.error("Could not find code of the default Bsp.", exc);
			return null;
		}
	}

	/**
	 * Returns list of all Bsps.
	 * 
	 * @param requestContext the current request context
	 * @return list of all Bsps
	 */
	public List<SimpleValue> getBsps(RequestContext requestContext)
	{
		DoklIntBLImpl doklIntBL = (DoklIntBLImpl) getVoBL(requestContext);
		BspBLImpl bspBL = doklIntBL.getBspBL();
		List<SimpleValue> result = new ArrayList<SimpleValue>();
		try
		{
			// Each Bsp becomes a pair of its code and its toString text. On a DAO error the error
			// is logged and the caller gets the entries collected so far, possibly none, instead
			// of an exception.
			for (Bsp bsp : bspBL.readAll())
			{
				result.add(new SimpleValue(bsp.getKod(), bsp.toString()));
			}
		}
		catch (WSDaoException exc)
		{
			LOG.error("Could not read all Bsp values.", exc);
		}
		return result;
	}

	public FileResult kniha(Calendar datVystOd, Calendar datVystDo, String bspCode, RequestContext requestContext, String reportLang) throws WSBusinessException
	{
		DoklIntBLImpl doklIntBL = (DoklIntBLImpl) getVoBL(requestContext);
		// Records are sorted on datVyst before readTO runs, and this sets their order in the
		// report.
		doklIntBL.setOrder(new IOrder[] { new WSOrder("datVyst", true) });

		BspBLImpl bspBL = doklIntBL.getBspBL();
		Bsp bsp = bspBL.findByCode(bspCode);
		// An unknown code stops here with the localized not-found message, formatted with the
		// requested code.
		if (bsp == null)
		{
			String errMsg = doklIntBL.getMessage("formZaznamNenalezen", "Z\u00e1znam nebyl v datov\u00e9m zdroji nalezen.");
			throw new WSBusinessException(MessageFormat.format(errMsg, bspCode));
		}
		// The readStavy result is used twice. Its filter data selects the records, and the whole
		// result goes to prepareBanPokDenikParams for the report parameters.
		DoklIntBLImpl.StavyResult result = doklIntBL.readStavy(bsp, datVystOd, datVystDo);
		List<DoklInt> data = doklIntBL.readTO(result.getFilterData());

		WSReportImpl reportBL = new WSReportImpl();
		// A blank reportLang falls back to the language of the requesting user.
		if (WSValidationUtil.isBlank(reportLang))
			reportLang = requestContext.getUserContext().getLangCode();
		reportBL.setLocaleCode(reportLang);
		// The report receives its own copy of the records that were read above.
		reportBL.setData(new ArrayList<DoklInt>(data));
		reportBL.setDataBL(doklIntBL);
		doklIntBL.prepareBanPokDenikParams(reportBL, result, datVystOd, datVystDo);
	
		WSReportDescriptor report = null;
		try
		{
			report = reportBL.getDefaultReportForForm(doklIntBL.getFormInfo(), doklIntBL.getProject());
			if (report == null)
			{
				String errMsg = doklIntBL.getMessage("reportNotFound", "Pro %p neexistuje v\u00fdchoz\u00ed report.", new Object[] { doklIntBL.getFormInfo().getCode() });
				throw new WSBusinessException(errMsg);
			}
			DocumentReport documentReport = reportBL.exportToPdf(report, reportBL.getParameters());
			// The file name suffix is the start date and the end date, each formatted by
			// formatToShortSqlDate, joined by a hyphen.
			String suffix = WSFormatUtil.formatToShortSqlDate(datVystOd) + "-" + WSFormatUtil.formatToShortSqlDate(datVystDo);
			return getFileResult(documentReport, suffix, DataType.pdf, FileResult.DispositionType.ATTACHMENT);
		}
		catch (Exception exc)
		{
			// Business exceptions, including the missing-report one thrown above, pass through
			// unchanged. Any other failure during report lookup or export is wrapped in a
			// WSBusinessException.
			if (exc instanceof WSBusinessException)
			{
				throw (WSBusinessException) exc;
			}
			throw new WSBusinessException(exc);
		}
	}

}

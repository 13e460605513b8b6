/*
 * Serves the DAN_EVID evidence under form 24030. It offers a default date range for the current
 * calendar year and a PDF report of all records whose accounting date falls in a given range. It
 * also triggers a recalculation for one accounting period. The recalculation runs its checks in a
 * fixed order: privilege, parameter presence, period lookup, then concurrency guard. A dry run
 * performs all of these checks and stops before recalculating.
 */
package cz.talretro.server;

import cz.talretro.api.DataType;
import cz.talretro.api.DocumentReport;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.FileResult;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.VykazDanoveEvidence;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.importer.actions.FindObjectLikeImport;
import cz.talretro.service.nast.impl.UcetniObdobiBLImpl;
import cz.talretro.service.ucto.impl.DanEvidBLImpl;
import cz.talretro.service.vyk.impl.DanovaEvidenceBLImpl;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.vo.nast.UcetniObdobi;

import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import org.restlet.engine.util.StringUtils;

public class VykazDanoveEvidenceHelper extends SumaceEvidenceHelper implements VykazDanoveEvidence {

    public VykazDanoveEvidenceHelper(CompanyContextImpl companyContext) {
        super(companyContext, 24030, EvidenceType.DAN_EVID, EvidenceType.DAN_EVID.getPath());
    }

    /**
     * Month 0 and day 1 give 1 January of the actual calendar's year; the time fields are kept as
     * getActualCalendar returned them.
     */
    public Calendar vychoziDatUctoOd() {
        Calendar cal = WSCalendarUtil.getActualCalendar();
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal;
    }

    public Calendar vychoziDatUctoDo() {
        Calendar cal = WSCalendarUtil.getActualCalendar();
        // Month 11 and day 31 give 31 December of the same year.
        cal.set(Calendar.MONTH, 11);
        cal.set(Calendar.DAY_OF_MONTH, 31);
        return cal;
    }

    public FileResult vykazDanoveEvidence(Calendar datumOd, Calendar datumDo, RequestContext requestContext, Locale locale) throws WSBusinessException {
        DanovaEvidenceBLImpl danovaEvidenceBL = (DanovaEvidenceBLImpl) getVoBL(requestContext);
        // Clearing first keeps filters from an earlier use of the business layer out of this
        // report, and rebuildParameters runs only after the date filter is set so that the filter
        // takes effect.
        danovaEvidenceBL.clearParameters();
        danovaEvidenceBL.setFiltrDatumUctovani(datumOd, datumDo);

        danovaEvidenceBL.rebuildParameters();

        DocumentReport report = getDefaultReportPdfWithAllData(danovaEvidenceBL, locale);

        // The file name suffix is the two short SQL dates of the range joined by "-".
        String suffix = WSFormatUtil.formatToShortSqlDate(datumOd) + "-" + WSFormatUtil.formatToShortSqlDate(datumDo);
        return getFileResult(report, suffix, DataType.pdf, FileResult.DispositionType.ATTACHMENT);
    }

    public void prepocetDanEvid(RequestArgs requestArgs, String ucetniObdobi, boolean dryRun) throws WSBusinessException {
        // Read privilege on form 30057 is checked before any other work.
        assertReadPrivilege(30057, requestArgs);

        WSValueObjectBL bl = getVoBL(requestArgs.getRequestContext());
        // Both null and empty strings are rejected with the message key "chybiParamUcetniObdobi".
        if (StringUtils.isNullOrEmpty(ucetniObdobi)) {
            throw new WSBusinessException(bl.getMessage("chybiParamUcetniObdobi", "Chybí hodnota povinného parametru 'ucetniObdobi'."));
        }


        DanEvidBLImpl danEvidBL = (DanEvidBLImpl) bl.getVoBL(2007);
        UcetniObdobiBLImpl uoBL = (UcetniObdobiBLImpl) danEvidBL.getVoBL(1005);

        // The period text is resolved the way an import would resolve it, and a period that is not
        // found throws; requireNonNull also stops a null result.
        UcetniObdobi uo = (UcetniObdobi) new FindObjectLikeImport(uoBL).throwExceptionIfNotFound().forString(ucetniObdobi);
        Objects.requireNonNull(uo);

        // The concurrency check runs before the dry-run exit, so a dry run also fails while the
        // same operation is already running.
        assertConcurrentQueryCall(requestArgs, "PREP-DAN-EVID");

        if (dryRun) return;

        // The recalculation uses a fresh form 2007 business layer obtained from danEvidBL.
        DanEvidBLImpl skBL = (DanEvidBLImpl) danEvidBL.getVoBL(2007);
        skBL.prepoctiDanEvid(uo);
    }
}

/*
 * Account-balance evidence that keeps a chosen accounting period and report month in fields. Every
 * getVoBL call pushes the period into the StavyUctuBLImpl logic and rebuilds its parameters, and
 * the filter setters go through getVoBL, so they change logic that already carries the period.
 * Listing and reports prefer the logic's own data (getStavyUctu, getReporty) and fall back to the
 * inherited EvidenceHelper behaviour when the logic throws UnsupportedOperationException.
 * prepocetUctu checks privilege, enablement, the period and concurrency, then recalculates
 * turnovers while writing start, failure and finish entries to a journal.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.ReportDescriptor;
import cz.talretro.api.ReportParameters;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.StavyUctuEvidence;
import cz.talretro.dao.WSBundleableDaoException;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.WSDaoLocalizedException;
import cz.talretro.dao.WSObjectNotFoundException;
import cz.talretro.net.server.http.error.IncompatibleParameterValuesException;
import cz.talretro.reports.impl.WSReportDescriptor;
import cz.talretro.reports.impl.WSReportImpl;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBLFactory;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.service.importer.actions.FindObjectLikeImport;
import cz.talretro.service.nast.impl.UcetniObdobiBLImpl;
import cz.talretro.service.ucto.impl.ObratBLImpl;
import cz.talretro.service.vyk.impl.StavyUctuBLImpl;
import cz.talretro.service.w.impl.ZurnalBLImpl;
import cz.talretro.util.WSUtils;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.nast.UcetniObdobi;
import cz.talretro.vo.ucto.Cinnost;
import cz.talretro.vo.ucto.Mena;
import cz.talretro.vo.ucto.Stredisko;
import cz.talretro.vo.ucto.Ucet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.ws.rs.core.UriInfo;

import org.restlet.engine.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StavyUctuEvidenceHelper extends EvidenceHelper implements StavyUctuEvidence {

    private static final Logger LOG = LoggerFactory.getLogger(StavyUctuEvidenceHelper.class);

    /**
     * Period shared by every later getVoBL call on this helper; null until a setter finds one or
     * getVoBL fills it from the project.
     */
    private UcetniObdobi uo;
    /**
     * Stored unchecked; only createReportBl reads it, validating it for VYKAZ_HOSPODARENI and
     * passing it to setReportParams.
     */
    private String mesic;

    public StavyUctuEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType,
                                   String evidenceName) {
        super(companyContext, formId, evidenceType, evidenceName);
    }

    /**
     * Unlike getVoBL, this only casts the inherited logic: it neither applies the period nor
     * rebuilds parameters.
     */
    private StavyUctuBLImpl getStavyUctuBL(RequestContext requestContext) {
        return (StavyUctuBLImpl)super.getVoBL(requestContext);
    }

    @Override
    public void setUcetniObdobi(String ucetniObdobi, UriInfo uriInfo, RequestContext requestContext) throws WSBusinessException {
        StavyUctuBLImpl stavyUctuBL = (StavyUctuBLImpl) super.getVoBL(requestContext);
        UcetniObdobiBLImpl uoBL = (UcetniObdobiBLImpl) stavyUctuBL.getVoBL(1005);

        // A DAO failure is treated like an unknown code: uo becomes null and the same
        // zaznamNenalezen error is thrown, so a previously chosen period is dropped and the next
        // getVoBL falls back to the project's period.
        try {
            uo = uoBL.findByCode(ucetniObdobi);
        } catch (WSDaoException e) {
            uo = null;
        }

        if (uo == null) {
            throw new WSObjectNotFoundException(ucetniObdobi, uoBL.getVoClassName(), "zaznamNenalezen", "Nebyl nalezen záznam se zkratkou = %p", new Object[]{ucetniObdobi});
        }
    }

    @Override
    public void setIdUcetniObdobi(String idUcetniObdobi, UriInfo uriInfo, RequestContext requestContext) throws WSBusinessException {
        StavyUctuBLImpl stavyUctuBL = (StavyUctuBLImpl) super.getVoBL(requestContext);
        WSValueObjectBLImpl uoBL = (WSValueObjectBLImpl) stavyUctuBL.getVoBL(1005);

        // The ID string is resolved the way an import would resolve it; any business exception
        // becomes null and so the idNotFound error below.
        try {
            uo = (UcetniObdobi) new FindObjectLikeImport(uoBL).forString(idUcetniObdobi);
        } catch (WSBusinessException e) {
            uo = null;
        }

        if (uo == null) {
            throw new WSObjectNotFoundException(idUcetniObdobi, uoBL.getVoClassName(), "idNotFound", "Nebyl nalezen z\u00E1znam s ID = %p", new Object[]{idUcetniObdobi});
        }
    }


    @Override
    public WSValueObjectBL getVoBL(RequestContext requestContext) {
        StavyUctuBLImpl stavyUctuBL = getStavyUctuBL(requestContext);

        // Lazy default: without a prior setter, the project's current period is used and kept in
        // uo, so later calls keep using it.
        if (uo == null) {
            UctoProject up = stavyUctuBL.getUctoProject();
            uo = up.getUcetniObdobi();
        }

        // The project may have no period either; then setObdobi is skipped but parameters are
        // still rebuilt.
        if(uo != null) {
            stavyUctuBL.setObdobi(uo);
        }
        stavyUctuBL.rebuildParameters();
        return stavyUctuBL;
    }

    @Override
    public void prepocetUctu(RequestArgs requestArgs, String ucetniObdobi, boolean dryRun) throws WSBusinessException {
        // The checks run in this order and the first failure throws, so a caller without the
        // privilege learns nothing about enablement or the period.
        assertReadPrivilege(30008, requestArgs);
        ObratBLImpl voBL = (ObratBLImpl) getVoBL(requestArgs.getRequestContext())
                .getVoBL(2008);

        // A present value is the reason recalculation is disabled and is thrown as the business
        // message.
        Optional<String> prepocetStavuUctuEnabled = voBL.checkPrepocetStavuUctuEnabled();
        if (prepocetStavuUctuEnabled.isPresent()) {
            throw new WSBusinessException(prepocetStavuUctuEnabled.get());
        }

        if (StringUtils.isNullOrEmpty(ucetniObdobi)) {
            throw new WSBusinessException(voBL.getMessage("chybiParamUcetniObdobi", "Chybí hodnota povinného parametru 'ucetniObdobi'."));
        }

        UcetniObdobiBLImpl uoBL = (UcetniObdobiBLImpl) voBL.getVoBL(1005);
        // This local uo comes from the argument and shadows the field, so recalculation never
        // changes the period used for listing and reports.
        UcetniObdobi uo = (UcetniObdobi) new FindObjectLikeImport(uoBL)
                .throwExceptionIfNotFound()
                .forString(ucetniObdobi);

        // throwExceptionIfNotFound makes an unknown string throw; requireNonNull turns any
        // remaining null into a NullPointerException before the concurrency check.
        Objects.requireNonNull(uo);
        // Runs even for a dry run, so dryRun validates everything except the recalculation itself.
        assertConcurrentQueryCall(requestArgs, "PREP-OBRATY");

        if (dryRun) {
            return;
        }

        // Takes the last 12 characters of the 36-character UUID text, e.g.
        // 123e4567-e89b-12d3-a456-426614174000 gives 426614174000; it ties the STARTED, FAILED and
        // FINISHED journal entries of one run together.
        String taskId = UUID.randomUUID().toString().substring(24);
        String tableName = "uobraty";

        // try-with-resources closes the journal logic whether the recalculation succeeds or
        // throws.
        try (ZurnalBLImpl zurnalBL = (ZurnalBLImpl) WSBLFactory
                .createBL(30101, getProject())) {

            zurnalBL.logZurnalEntry(tableName, "prepoctiObraty",
                    "prepoctiObraty STARTED, task:  " + taskId);
            // Only WSDaoException is caught here; other exceptions propagate without a FAILED
            // entry.
            try {
                voBL.prepoctiObraty(uo);
            } catch (WSDaoException ex) {
                zurnalBL.logZurnalEntry(tableName, "prepoctiObraty",
                        "prepoctiObraty FAILED, task: " + taskId);

                // A WSBundleableDaoException is rethrown unchanged; any other DAO failure is
                // replaced by the localized prepoctiObratyDatabaseLock message, with the original
                // kept as the cause.
                if (ex instanceof WSBundleableDaoException) {
                    throw ex;
                }

                String msg = voBL.getMessage("prepoctiObratyDatabaseLock",
                        "Nepodařilo se získat přístup k tabulce obratů. Zkuste to prosím za chvíli.");

                throw new WSDaoLocalizedException(msg, ex);
            }
            // Reached only after prepoctiObraty returns normally.
            zurnalBL.logZurnalEntry(tableName, "prepoctiObraty",
                    "prepoctiObraty FINISHED, task: " + taskId);
        }
    }

    @Override
    public void setUcty(String filtrUcty, List<String> ucty, RequestContext requestContext) throws WSBusinessException {
        StavyUctuBLImpl stavyUctuBL = (StavyUctuBLImpl) getVoBL(requestContext);
        // For a null or empty list, only the filtrUcty string is applied and the account array is
        // null; otherwise each code is resolved against form 2001 under property ucet.
        if(WSUtils.isNullOrEmpty(ucty)) {
            stavyUctuBL.setFiltrUcty(filtrUcty, null);
        } else {
            List<Ucet> uctyVO = findObjectsLikeImport(2001, "ucet", ucty, requestContext);
            stavyUctuBL.setFiltrUcty(filtrUcty, uctyVO.toArray(new Ucet[0]));
        }
    }

    @Override
    public void setUctyDanove(boolean danove, RequestContext requestContext) {
        StavyUctuBLImpl stavyUctuBL = (StavyUctuBLImpl) getVoBL(requestContext);
        stavyUctuBL.setFiltrUctyDanove(danove);
    }

    @Override
    public void setMesicVykazuHospodareni(String mesic, RequestContext requestContext) {
        // No validation here; the month is checked against the period only when the report logic
        // is built.
        this.mesic = mesic;
    }

    @Override
    public void setStrediska(List<String> strediska, RequestContext requestContext) throws WSBusinessException {
        // Codes are resolved before getVoBL, so an unresolvable code throws before the logic is
        // touched; setCinnosti and setMeny follow the same order.
        List<Stredisko> strediskaVO = findObjectsLikeImport(20001, "stredisko", strediska, requestContext);
        StavyUctuBLImpl stavyUctuBL = (StavyUctuBLImpl) getVoBL(requestContext);
        stavyUctuBL.setFiltrStrediska(strediskaVO.toArray(new Stredisko[0]));
    }

    @Override
    public void setCinnosti(List<String> cinnosti, RequestContext requestContext) throws WSBusinessException {
        List<Cinnost> cinnostiVO = findObjectsLikeImport(20013, "cinnost", cinnosti, requestContext);
        StavyUctuBLImpl stavyUctuBL = (StavyUctuBLImpl) getVoBL(requestContext);
        stavyUctuBL.setFiltrCinnosti(cinnostiVO.toArray(new Cinnost[0]));
    }

    @Override
    public void setMeny(List<String> meny, RequestContext requestContext) throws WSBusinessException {
        List<Mena> menyVO = findObjectsLikeImport(20005, "mena", meny, requestContext);
        StavyUctuBLImpl stavyUctuBL = (StavyUctuBLImpl) getVoBL(requestContext);
        stavyUctuBL.setFiltrMeny(menyVO.toArray(new Mena[0]));
    }

    @Override
    public void setGroupByStredisko(boolean groupByStredisko, RequestContext requestContext) {
        // Goes through getStavyUctuBL, so unlike the filter setters it does not reapply the period
        // or rebuild parameters.
        getStavyUctuBL(requestContext).setGroupByStredisko(groupByStredisko);
    }

    @Override
    public void setGroupByCinnost(boolean groupByCinnost, RequestContext requestContext) {
        getStavyUctuBL(requestContext).setGroupByCinnost(groupByCinnost);
    }

    @Override
    public Collection<ReportDescriptor> getReports(RequestArgs requestArgs, String typTiskDoklK) throws WSBusinessException {
        RequestContext requestContext = requestArgs.getRequestContext();

        // výkazy mají specifickou logiku
        StavyUctuBLImpl stavyUctuBL = (StavyUctuBLImpl) getVoBL(requestContext);
        List<WSReportDescriptor> wsReports;
        try {
            // UnsupportedOperationException from getReporty means the logic has no reports of its
            // own, and the inherited list is returned instead; otherwise each descriptor is
            // converted with this logic and context.
            wsReports = stavyUctuBL.getReporty();
        } catch (UnsupportedOperationException e) {
            // není podporovaný, vrať seznam z nadřazené logiky
            return super.getReports(requestArgs, typTiskDoklK);
        }

        List<ReportDescriptor> reports = new ArrayList<ReportDescriptor>();
        for (WSReportDescriptor wsReport : wsReports) {
            reports.add(convertReportDescriptor(wsReport, stavyUctuBL, requestContext));
        }

        return reports;
    }

    @Override
    protected WSReportDescriptor createReportDescriptor(List<? extends WSValueObject> data, WSReportImpl reportBL,
                                                        WSValueObjectBL logika, ReportParameters reportParameters) throws WSBusinessException {
        // výkazy mají specifickou logiku
        StavyUctuBLImpl stavyUctuBL = (StavyUctuBLImpl) logika;
        try {
            // The requested report name is looked up among the logic's own reports, with the same
            // fallback to the inherited descriptor.
            return findDescriptor(reportParameters.getReportName(), stavyUctuBL.getReporty());
        } catch (UnsupportedOperationException e) {
            // není podporovaný, vrať popis z nadřazené logiky
            return super.createReportDescriptor(data, reportBL, logika, reportParameters);
        }
    }

    @Override
    protected WSReportImpl createReportBl(List<? extends WSValueObject> data, WSValueObjectBL logika,
                                          RequestContext requestContext) throws WSBusinessException {
        // vytvoř základní reportBL
        WSReportImpl reportBl = super.createReportBl(data, logika, requestContext);

        StavyUctuBLImpl stavyUctuBL = (StavyUctuBLImpl) logika;

        // Stays null for evidence types other than VYKAZ_HOSPODARENI, whose month is passed to
        // setReportParams unchecked.
        List<String> mesice = null;
        // výkazy mají specifickou logiku
        if (EvidenceType.VYKAZ_HOSPODARENI.equals(getEvidenceType())) {
            mesice = stavyUctuBL.getMesiceUcetnihoObdobi(uo);
            // The month must be one of the months of the stored period; otherwise the error names
            // both mesicRok and ucetniObdobi as incompatible.
            if (!mesice.contains(mesic)) {
                throw new IncompatibleParameterValuesException(new String[]{"mesicRok", "ucetniObdobi"});
            }
        }

        stavyUctuBL.setReportParams(mesic, mesice, reportBl);
        return reportBl;
    }

    @Override
    protected Iterator<? extends WSValueObject> listInternal(WSValueObjectBL voBL, String namedFilter,
                                                             boolean usePagingEvict, Long offset,
                                                             Long limit) throws WSBusinessException {
        StavyUctuBLImpl stavyUctuBL = (StavyUctuBLImpl) voBL;
        // When the logic supplies getStavyUctu, namedFilter, paging, offset and limit are ignored;
        // they apply only in the inherited fallback.
        try {
            // výkazy mají specifickou logiku
            return stavyUctuBL.getStavyUctu().iterator();
        } catch (UnsupportedOperationException e) {
            return super.listInternal(voBL, namedFilter, usePagingEvict, offset, limit);
        }
    }
}

/*
 * Adapts a report evidence whose BL is a SouhrnneHlaseniBLImpl. setStat and setObdobiCtvrtleti
 * store the state and period on that BL, getVoBL rebuilds its parameters before handing it out,
 * and report descriptors receive the code of the stored state.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.HlaseniEvidence;
import cz.talretro.api.ReportParameters;
import cz.talretro.api.RequestContext;
import cz.talretro.reports.impl.WSReportDescriptor;
import cz.talretro.reports.impl.WSReportImpl;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.vyk.impl.SouhrnneHlaseniBLImpl;
import cz.talretro.service.vyk.impl.SouhrnneHlaseniHelper;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.adr.Stat;

import java.util.List;

public class SouhrnneHlaseniEvidenceHelper extends EvidenceHelper implements HlaseniEvidence {
    public SouhrnneHlaseniEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
        super(companyContext, formId, evidenceType, evidenceName);
    }

    /**
     * Goes to super.getVoBL so that fetching the BL internally does not trigger rebuildParameters.
     */
    private SouhrnneHlaseniBLImpl getHlaseniBL(RequestContext requestContext) {
        return (SouhrnneHlaseniBLImpl) super.getVoBL(requestContext);
    }

    @Override
    public void setObdobiCtvrtleti(Integer rok, Integer ctvrtleti, Integer mesic, RequestContext requestContext) throws WSBusinessException {
        // The period is validated before it is stored, so the BL only changes once
        // validateParametryObdobi returns.
        validateParametryObdobi(requestContext, ctvrtleti, mesic);
        getHlaseniBL(requestContext).setObdobiCtvrtleti(rok, ctvrtleti, mesic);
    }

    @Override
    public void setStat(String stat, RequestContext requestContext) throws WSBusinessException {
        final SouhrnneHlaseniBLImpl hlaseniBL = getHlaseniBL(requestContext);
        // The code is resolved by getStatByKod against SouhrnneHlaseniHelper.STATY_SUPPORTED
        // before being stored on the BL.
        hlaseniBL.setStatDph(getStatByKod(stat, SouhrnneHlaseniHelper.STATY_SUPPORTED, hlaseniBL));
    }

    @Override
    public WSValueObjectBL getVoBL(RequestContext requestContext) {
        final SouhrnneHlaseniBLImpl hlaseniBL = getHlaseniBL(requestContext);
        // Rebuilding on every call keeps the parameters in step with any state or period set since
        // the previous call.
        hlaseniBL.rebuildParameters();
        return hlaseniBL;
    }

    @Override
    protected WSReportDescriptor createReportDescriptor(List<? extends WSValueObject> data, WSReportImpl reportBL, WSValueObjectBL logika, ReportParameters reportParameters) throws WSBusinessException {
        // Needs statDph to be set beforehand; its code is passed on as the extra report argument.
        final Stat statDph = ((SouhrnneHlaseniBLImpl) logika).getStatDph();
        return super.createReportDescriptor(data, reportBL, logika, reportParameters, statDph.getKod());
    }
}

/*
 * Serves price views: either individual prices for one Adresar or SkupCen, or all prices when
 * neither is set. The firm and the group are fixed at construction. Date, currency and centre are
 * mutable and are pushed into the CenyViewBLImpl each time getVoBL runs, so a setter takes effect
 * only on the next getVoBL call. When neither parent is set, listing and counting bypass the
 * generic path and call readAllCeny and countAllCeny with the same date.
 */
package cz.talretro.server;

import cz.talretro.api.CenyViewEvidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestContext;
import cz.talretro.api.SubEvidenceParams;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.vyk.impl.CenyViewBLImpl;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.cen.SkupCen;
import cz.talretro.vo.vyk.AllCenyView;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class CenyViewEvidenceHelper extends EvidenceHelper implements CenyViewEvidence {

	/**
	 * At most one of adresar and skupCen is filled by createSubEvidence; getVoBL prefers adresar
	 * if both are set.
	 */
	private final Adresar adresar;
    private final SkupCen skupCen;
    private Calendar date;
    private String currency;
    private String centre;
    
    public CenyViewEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName, Adresar adresar, SkupCen skupCen) {
        super(companyContext, formId, evidenceType, evidenceName);
        this.adresar = adresar;
        this.skupCen = skupCen;
    }
    
    public void setDate(Calendar date) {
        this.date = date;
    }
    
    public void setCurrency(String currency) {
        this.currency = currency;
    }
    
    public void setCentre(String centre) {
        this.centre = centre;
    }

    @Override
    public WSValueObjectBL getVoBL(RequestContext requestContext) {
        final CenyViewBLImpl voBL = (CenyViewBLImpl) super.getVoBL(requestContext);
        // A firm takes precedence over a price group; with neither, the BL gets no price-list
        // target from this method.
        if (adresar != null) {
            voBL.setCenikForFirma(adresar);
        } else if (skupCen != null) {
            voBL.setCenikForSkupCen(skupCen);
        }
        // A null date falls back to the calendar returned by getActualCalendar.
        voBL.setDatumCeniku(date != null ? date : WSCalendarUtil.getActualCalendar());
        voBL.setMena(currency);
        voBL.setStredisko(centre);
        // Rebuild runs last so that it sees every parameter set above.
        voBL.rebuildParameters();
        return voBL;
    }

    @Override
    public Iterator<? extends WSValueObject> listInternal(WSValueObjectBL voBL, String namedFilter, boolean usePagingEvict,
                                                          Long offset, Long limit) throws WSBusinessException {
        // Same condition as in getRowCountInternal, which keeps the list and its count on one
        // path.
        if (adresar == null && skupCen == null) {
            final CenyViewBLImpl cenyViewBL = (CenyViewBLImpl)voBL;
            // The date field is passed as set; offset and limit are narrowed to Integer, and null
            // stays null to mean no bound.
            final List<AllCenyView> result = cenyViewBL.readAllCeny(date, null, offset != null ? offset.intValue() : null, limit != null ? limit.intValue() : null);
            return result.iterator();
        } else {
            return super.listInternal(voBL, namedFilter, usePagingEvict, offset, limit);
        }
    }

    @Override
    protected int getRowCountInternal(WSValueObjectBL voBL, String namedFilter) throws WSBusinessException {
        if (adresar == null && skupCen == null) {
            final CenyViewBLImpl cenyViewBL = (CenyViewBLImpl)voBL;
            return cenyViewBL.countAllCeny(date, null);
        } else {
            return super.getRowCountInternal(voBL, namedFilter);
        }
    }

    static CenyViewEvidenceHelper createSubEvidence(CompanyContextImpl context, SubEvidenceParams subEvidenceParams) {
        Object parent = subEvidenceParams.getParent();
        String subEvidenceName = subEvidenceParams.getSubEvidenceName();
        // Both parent kinds map to form 24051 and INDIVIDUALNI_CENIK and differ only in which
        // field is filled; any other parent returns null.
        if (parent instanceof Adresar) {
            return new CenyViewEvidenceHelper(context, 24051, EvidenceType.INDIVIDUALNI_CENIK, subEvidenceName, (Adresar)parent, null);
        } else if (parent instanceof SkupCen) {
            return new CenyViewEvidenceHelper(context, 24051, EvidenceType.INDIVIDUALNI_CENIK, subEvidenceName, null, (SkupCen)parent);
        }
        return null;
    }
}

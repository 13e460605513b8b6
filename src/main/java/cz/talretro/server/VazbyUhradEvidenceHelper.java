/*
 * Exposes the DOKLADY_K_UHRADE evidence under form PAROVANI_FORM_ID, either on its own or as a
 * sub-evidence of a parent record. Without a parent, getVoBL returns the business layer unchanged.
 * With a parent, getVoBL loads the DoklInt that has the parent's id through the business layer of
 * form 30053, together with its relations and the invoices paired to it by payment. It then
 * attaches a manual-pairing filter built from that DoklInt. The filtrovatPodleFirmy flag is passed
 * into that filter and also selects which collection name is reported.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RelationsConstants;
import cz.talretro.api.RequestContext;
import cz.talretro.api.SubEvidence;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSBusinessRTException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.DoklFakBLImpl;
import cz.talretro.service.dok.impl.DoklIntBLImpl;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.dok.DoklInt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class VazbyUhradEvidenceHelper extends DokladEvidenceHelper implements SubEvidence {

	private static final Logger LOG = LoggerFactory
			.getLogger(VazbyUhradEvidenceHelper.class);

	public static final int PAROVANI_FORM_ID = 30015;

	private WSValueObject parent;
	private EvidenceType parentEvidenceType;
    private final boolean filtrovatPodleFirmy;

	public VazbyUhradEvidenceHelper(CompanyContextImpl companyContext) {
		// Standalone form: there is no parent or parent type, and filtering by company is on.
		this(companyContext, null, null, true);
	}

	public VazbyUhradEvidenceHelper(CompanyContextImpl companyContext, WSValueObject parent,
			EvidenceType parentEvidenceType, boolean filtrovatPodleFirmy) {
		super(companyContext, PAROVANI_FORM_ID, EvidenceType.DOKLAD_K_UHRADE, RelationsConstants.DOKLADY_K_UHRADE);
		this.parent = parent;
		this.parentEvidenceType = parentEvidenceType;
		this.filtrovatPodleFirmy = filtrovatPodleFirmy;
	}

	@Override
	public WSValueObjectBL getVoBL(RequestContext requestContext) {
		// The superclass result is used as DoklFakBLImpl, because the pairing-filter factory and
		// putPropertyFilter are called on it.
		DoklFakBLImpl voBL = (DoklFakBLImpl) super
				.getVoBL(requestContext);
        
        // Without a parent no filter is attached, so the caller gets the plain business layer.
        if(!hasParent()) {
            return voBL;
        }
        
        // BL interních dokladů
        DoklIntBLImpl doklIntBL = (DoklIntBLImpl) voBL.getVoBL(30053);

        DoklInt doklInt;
        try {
            // The parent's id is looked up as a DoklInt primary key, and the relations and paired
            // invoices are loaded onto doklInt before the filter is built from it.
            doklInt = doklIntBL.findByPk(parent.getId());
            doklIntBL.loadVazbyDokl(doklInt);
            doklIntBL.loadSparovaneFakturyUhradou(doklInt);
        } catch (WSDaoException e) {
            LOG.error(e.getMessage(), e);
            // The checked DAO failure is logged and rethrown as the unchecked
            // WSBusinessRTException, because getVoBL declares no checked exception.
            throw new WSBusinessRTException(e.getMessage(), e);
        }       
        
        @SuppressWarnings("unchecked")
        WSFilters.WSFilter filter = voBL.createParovaniUhradyRucneFilter(doklInt, filtrovatPodleFirmy);
        // The filter is stored under the fixed key "parovaniUhradyRucneFilter", so a later call
        // with the same business layer replaces the earlier filter.
        voBL.putPropertyFilter("parovaniUhradyRucneFilter",
                filter);

        return voBL;
	}

    @Override
    public String getSubEvidenceCollectionName() throws WSBusinessException {
        // true gives DOKLADY_K_UHRADE and false gives DOKLADY_K_UHRADE_VSE.
        return filtrovatPodleFirmy ? RelationsConstants.DOKLADY_K_UHRADE : RelationsConstants.DOKLADY_K_UHRADE_VSE;
    }

    public boolean hasParent() {
        return parent != null;
    }

    @Override
    public WSIdable getParent() {
        return parent;
    }

    public EvidenceType getParentEvidenceType() {
        return parentEvidenceType;
    }

    /**
     * The parent is optional, which matches the no-parent branch in getVoBL.
     */
    public boolean isParentRequired() {
        return false;
    }
}

/*
 * Exposes the links between documents ("vazby") of a parent Doklad, read in full through
 * VazbaDoklBLImpl.findVazby without paging. Delete never removes a link: an existing one raises a
 * business error with a localized message, and a missing one raises a not-found error. The
 * remaining methods take a link object and ask VazbaDoklXmlExporter, with the BL for the current
 * request, for the evidence type or the object on its A or B side. parentIsA uses the A-side
 * object to tell whether the parent is that side.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.VazbaEvidence;
import cz.talretro.dao.WSObjectNotFoundException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.VazbaDoklBLImpl;
import cz.talretro.service.exporter.VazbaDoklXmlExporter;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.dok.Doklad;
import cz.talretro.vo.dok.VazbaDokl;

import java.util.List;

public class VazbaEvidenceHelper extends EvidenceHelperWithParent<Doklad> implements VazbaEvidence {

    private final EvidenceType parentEvidenceType;

    public VazbaEvidenceHelper(final CompanyContextImpl companyContext) {
        this(companyContext, null, null);
    }

    public VazbaEvidenceHelper(final CompanyContextImpl companyContext, final Doklad parent,
                               final EvidenceType parentEvidenceType) {
        super(companyContext, parent, 30003, EvidenceType.VAZBA_MEZI_DOKLADY, "vazby");
        this.parentEvidenceType = parentEvidenceType;
    }

    @Override
    public void delete(final RequestArgs requestArgs, final Long id) throws WSBusinessException {
        final WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        // The existence check runs first, so a wrong id is reported as not found rather than with
        // the refusal below.
        if (getByPK(voBL, id) == null) {
            throw new WSObjectNotFoundException(id, voBL.getVoClassName());
        }
        // Zakaz mazani vazeb mezi doklady
        final String msg = voBL.getMessage("vazbaDoklDeleteZakazano",
                "Dokladovou vazbu nelze smazat, došlo by k porušení stavu úhrad dokladů. Pro zrušení úhrady použijte " +
                        "akci 'odparovani' na uhrazujícím dokladu.");
        // Thrown for every existing record, so no link is ever deleted through this helper.
        throw new WSBusinessException(msg);
    }

    @Override
    public List<VazbaDokl> getCollection(final WSValueObjectBL voBL) throws WSBusinessException {
        // Assumes the BL passed in is a VazbaDoklBLImpl; links are looked up by the current parent
        // document.
        final VazbaDoklBLImpl vazbaDoklBL = (VazbaDoklBLImpl) voBL;
        return vazbaDoklBL.findVazby(getParent());
    }

    @Override
    public boolean supportPaging(final RequestArgs requestArgs) throws WSBusinessException {
        return false;
    }

    @Override
    public String getSubEvidenceCollectionName() throws WSBusinessException {
        return "vazby";
    }


	public boolean isParentRequired() {
		return false;
	}

	public EvidenceType getParentEvidenceType() {
		return parentEvidenceType;
	}

	public boolean parentIsA(final Object vazbaVo, final RequestArgs requestArgs) throws WSBusinessException {
		final Object a = getInstanceForObjectA(vazbaVo, requestArgs);
		// True when the A-side object resolved for the link equals the parent document, so the
		// parent is the A side of that link.
		return getParent().equals(a);
	}

	public EvidenceType getEvidenceTypeForObjectA(final Object vazbaVo, final RequestArgs requestArgs)
			throws WSBusinessException {
		// The link argument is cast to WSValueObject; an object of any other type fails with
		// ClassCastException.
		return VazbaDoklXmlExporter.getEvidenceTypeForObjectA((WSValueObject) vazbaVo, getVoBL(requestArgs.getRequestContext()));
	}

	public EvidenceType getEvidenceTypeForObjectB(final Object vazbaVo, final RequestArgs requestArgs)
			throws WSBusinessException {
		return VazbaDoklXmlExporter.getEvidenceTypeForObjectB((WSValueObject) vazbaVo, getVoBL(requestArgs.getRequestContext()));
	}

	public Object getInstanceForObjectA(final Object vazbaVo, final RequestArgs requestArgs)
			throws WSBusinessException {
		// Resolves the actual A-side object, not just its type; parentIsA relies on this result
		// for its comparison.
		return VazbaDoklXmlExporter.getInstanceForObjectA((WSValueObject) vazbaVo, getVoBL(requestArgs.getRequestContext()));
	}

	public Object getInstanceForObjectB(final Object vazbaVo, final RequestArgs requestArgs)
			throws WSBusinessException {
		// Same resolution as the A side, applied to the B side of the link.
		return VazbaDoklXmlExporter.getInstanceForObjectB((WSValueObject) vazbaVo, getVoBL(requestArgs.getRequestContext()));
	}

}

/*
 * Exposes price-list (Cenik) records as an evidence that can sit under a parent object, and adds a
 * stock summary, extra relations and a bulk price recalculation. Reads go through the
 * WSValueObjectBL obtained per request. getSumace first narrows that BL with the request filter,
 * then hands the single matching CenikView and the BL's CenikBLImpl to StavySkladuSumHelper.
 * Relations are built in layers: the parent class supplies the base map and this class adds
 * entries guarded by project read privileges. spoctiCeny reads all filtered records before it
 * starts the business task that recalculates and saves them.
 */
package cz.talretro.server;

import cz.talretro.api.CenikEvidence;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.ListParameters;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.SumaceGroup;
import cz.talretro.dao.WSDaoLocalizedException;
import cz.talretro.dao.WSObjectNotFoundException;
import cz.talretro.net.server.http.error.ActionNotSupportedException;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.cen.impl.CenikBLImpl;
import cz.talretro.service.cen.impl.CenikViewBLImpl;
import cz.talretro.service.cen.impl.StavySkladuSumHelper;
import cz.talretro.util.WSClassUtil;
import cz.talretro.util.TalretroCollectionUtils;
import cz.talretro.vo.WSRelation;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.cen.CenHlad;
import cz.talretro.vo.cen.Cenik;
import cz.talretro.vo.cen.CenikAbstract;
import cz.talretro.vo.cen.CenikView;
import cz.talretro.wql.Wql;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for Ceník evidence to provide additional functionality.
 * 
 */
public class CenikEvidenceHelper extends EvidenceHelperWithParent<WSValueObject> implements SumaceEvidence, CenikEvidence {
	private static final Logger LOG = LoggerFactory.getLogger(CenikEvidenceHelper.class);
	
	/**
	 * Top-level variant with no parent object; the caller supplies the form id, type and name.
	 */
	public CenikEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
		super(companyContext, null, formId, evidenceType, evidenceName);
	}
	
	/**
	 * Child variant under the given parent, fixed to form id 6003 and the CENIK type, whose path
	 * also serves as the evidence name.
	 */
	public CenikEvidenceHelper(CompanyContextImpl cci, WSValueObject parent) {
		super(cci, parent, 6003, EvidenceType.CENIK, EvidenceType.CENIK.getPath());
	}
	
	/**
	 * Only a CenHlad parent contributes records; any other parent, or none, yields an empty set.
	 * The parent's ceniky collection is passed to defaultCollection with Collections::emptySet as
	 * the default supplier.
	 */
	@Override
	protected Set<Cenik> getCollection(WSValueObjectBL voBL) throws WSBusinessException {
		LOG.debug("getCollection(voBL={})", voBL);
		if (getParent() instanceof CenHlad) {
			return TalretroCollectionUtils.defaultCollection(((CenHlad)getParent()).getCeniky(), Collections::emptySet);
		}
		return Collections.emptySet();
	}

	public Collection<SumaceGroup> getGroupedSumace(RequestArgs requestArgs, ListParameters listParameters,
			List<String> fields, List<String> groupBy, List<String> orderBy, List<String> period, String expression, boolean includeBalances)
					throws WSBusinessException {
		// Grouped summaries are not offered for this evidence; every call fails with
		// ActionNotSupportedException whatever the arguments.
		throw new ActionNotSupportedException();
	}
	
	@Override
	public Collection<SumaceGroup> getSumace(RequestArgs requestArgs, ListParameters listParameters) throws WSBusinessException {
		WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
		// The filter must be applied before reading, otherwise the page below would hold arbitrary
		// records instead of those the request selected.
		prepareFilter(requestArgs, requestArgs.getRequestContext(), voBL, listParameters, false); // Parse URI filter conditions
		// A page of two is the smallest read that tells zero, one and several matches apart; for
		// example, a filter matching five price lists returns two rows and is rejected below.
		List<CenikView> all = voBL.readPage(0, 2);
		if (all.isEmpty()) {
			// The not-found error carries the active filters rendered as WQL, so the caller sees
			// which selection matched nothing.
			throw new WSObjectNotFoundException(Wql.fromFilter(voBL.getAllFilters()), Cenik.class.getSimpleName());
		}
		if (all.size() > 1) {
			throw new WSBusinessException(voBL.getMessage("sumaceVíceZaznamuNeniPodporovano", "Sumaci lze zobrazit pouze při výběru 1 záznamu."));
		}
		// The cast assumes the BL for this evidence is a CenikViewBLImpl; any other BL fails with
		// ClassCastException.
		CenikBLImpl cenikBL = ((CenikViewBLImpl)voBL).getCenikBL();
		StavySkladuSumHelper sumace = new StavySkladuSumHelper(cenikBL, all.get(0));
		return sumace.createSumyInfo();
	}
	
	@Override
	protected Map<WSRelation, EvidenceFactory> getExtraRelations(RequestArgs requestArgs, WSValueObjectBL voBL, WSValueObject parent) {
		// Entries added here are layered on the map from the parent class, so an equal WSRelation
		// key would replace the inherited factory.
		Map<WSRelation, EvidenceFactory> relations = super.getExtraRelations(requestArgs, voBL, parent);
		// Each extra relation is exposed only when the project grants read privilege for the same
		// id that the relation itself carries.
		if (this.getProject().hasReadPrivilege(6002)) {
			WSRelation relation = new WSRelation(6002, "cenHladiny", "ceniky");
			// The factory is a lambda, so the CenHladEvidenceHelper is only constructed when the
			// relation is followed; it captures the parent passed to this call.
			EvidenceFactory evidenceFactory = () -> new CenHladEvidenceHelper(companyContext, parent);
			relations.put(relation, evidenceFactory);
		}
		if (this.getProject().hasReadPrivilege(6045)) {
			WSRelation relation = new WSRelation(6045, "stavyCeniku", "ceniky");
			EvidenceFactory evidenceFactory = () -> new StavCenEvidenceHelper(companyContext, parent);
			relations.put(relation, evidenceFactory);
		}
		return relations;
	}

	@Override
	public Map<String, Evidence> getRelations(RequestArgs requestArgs, WSValueObject parent, boolean addAliases) throws WSDaoLocalizedException {
		LOG.debug("getRelations(requestArgs={}, parent={}, addAliases={})", requestArgs, parent, addAliases);
		// The BL for 6003 is looked up through the request's current BL and cast to CenikBLImpl,
		// then passed to the parent's overload that builds the relation map with it.
		CenikBLImpl cenikBL = (CenikBLImpl)getVoBL(requestArgs.getRequestContext()).getVoBL(6003);
		Map<String, Evidence> em = super.getRelations(requestArgs, parent, addAliases, cenikBL);
		// The "stavy" shortcut needs a concrete parent to bind to, so it is skipped for top-level
		// access even when the privilege exists.
		if (parent != null) {
			if (baseService.getProject().hasReadPrivilege(6045)) {
				em.put("stavy", new StavCenEvidenceHelper(companyContext, parent));
			}
		}
		return em;
	}
	
	@Override
	protected void modifyVisibleRelations(List<WSRelation> relations, WSValueObjectBL voBL) {
		// Assumes the BL's project is an UctoProject; the skladKarty relation is shown only when
		// isSkladSupported is true.
		if (((UctoProject)voBL.getProject()).isSkladSupported()) {
			relations.add(new WSRelation(7002, "skladKarty", "cenik"));
		}
	}
	
	@Override
	public boolean propertyIsSet(RequestContext requestContext, String pn)
			throws WSBusinessException {
		WSValueObjectBL voBL = getVoBL(requestContext);
		// The name test ignores case, so "VYBKLICE" also counts; any VO class implementing
		// CenikAbstract reports it as set without asking the parent class.
		if ("vybKlice".equalsIgnoreCase(pn) && WSClassUtil.implementsInterface(voBL.getVoClass(), CenikAbstract.class)) {
			return true;
		}
		return super.propertyIsSet(requestContext, pn);
	}
	
	public void spoctiCeny(String filter, RequestArgs requestArgs, Request request, UriInfo ui) throws WSBusinessException {
		// The filter string is merged into the CenikBLImpl itself, so readAll returns only the
		// price lists it selects.
		CenikBLImpl cenikBL = (CenikBLImpl)getVoBL(requestArgs.getRequestContext()).getVoBL(6003);
		addFilterToBL(filter, cenikBL, requestArgs, request, ui);
		// The records are read before the task starts; the task then works on this fixed list.
		List<Cenik> ceniks = cenikBL.readAll();
		cenikBL.doBusinessTask(() -> {
			for (Cenik cenik : ceniks) {
				// Prices are computed on the object first and update then persists the result, so
				// swapping the two calls would save the old values.
				cenikBL.spoctiCeny(cenik);
				cenikBL.update(cenik);
			}
			// doBusinessTask takes a value-returning callback; no value is needed here, hence
			// null.
			return null;
		});
	}
}

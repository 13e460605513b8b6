/*
 * Sub-evidence of CenHlad entries under a parent value object, using form 6002. getCollection
 * reads the entries from the parent when it is an Adresar or CenikAbstract and returns an empty
 * set for any other parent. Relations add ceniky, firmy, skupinyCen and skupinyZbozi
 * sub-evidences, each only when the project grants read privilege on its form number. Each is
 * added as an anonymous subclass that reports its own collection name.
 */
package cz.talretro.server;

import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestArgs;
import cz.talretro.dao.WSDaoLocalizedException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.util.TalretroCollectionUtils;
import cz.talretro.vo.WSRelation;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.cen.CenHlad;
import cz.talretro.vo.cen.CenikAbstract;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CenHladEvidenceHelper extends EvidenceHelperWithParent<WSValueObject> {
	private static final Logger LOG = LoggerFactory.getLogger(CenHladEvidenceHelper.class);

	public CenHladEvidenceHelper(CompanyContextImpl companyContext, WSValueObject parent) {
		super(companyContext, parent, 6002, EvidenceType.CENOVA_UROVEN, "cenHladiny");
	}

    @Override
    public String getSubEvidenceCollectionName() throws WSBusinessException {
		return "cenHladiny";
    }

	@SuppressWarnings("unchecked")
	@Override
	protected Set<CenHlad> getCollection(WSValueObjectBL voBL) throws WSBusinessException {
		LOG.debug("getCollection(voBL={})", voBL);

		// For both parent types, defaultCollection receives Collections::emptySet as the fallback
		// for the parent's getCenHladiny set.
		if (getParent() instanceof Adresar) {
			return TalretroCollectionUtils.defaultCollection(((Adresar) getParent()).getCenHladiny(), Collections::emptySet);
		}

		if (getParent() instanceof CenikAbstract) {
			return TalretroCollectionUtils.defaultCollection(((CenikAbstract<?>) getParent()).getCenHladiny(), Collections::emptySet);
		}

		// Parents of any other type yield an empty set here.
		return Collections.emptySet();
	}

	@Override
	protected Map<WSRelation, EvidenceFactory> getExtraRelations(RequestArgs requestArgs,
			WSValueObjectBL voBL, WSValueObject parent) {
		Map<WSRelation, EvidenceFactory> relations = super.getExtraRelations(requestArgs, voBL, parent);
		// The ceniky relation is added only with read privilege on 6003, the same number given to
		// WSRelation.
		if (getProject().hasReadPrivilege(6003)) {
			WSRelation relation = new WSRelation(6003, "ceniky", "cenHladiny");
			// The lambda builds the helper only when the factory is called, capturing the parent
			// argument; the anonymous subclass reports ceniky as its collection name.
			EvidenceFactory evidenceFactory = () -> new CenikEvidenceHelper(companyContext, parent) {
				@Override
				public String getSubEvidenceCollectionName() throws WSBusinessException {
					return "ceniky";
                }
			};
			relations.put(relation, evidenceFactory);
		}
		return relations;
	}

	@Override
	public Map<String, Evidence> getRelations(RequestArgs requestArgs, WSValueObject parent, boolean addAliases) throws WSDaoLocalizedException {
		LOG.debug("getRelations(requestArgs={}, parent={}, addAliases={})", requestArgs, parent, addAliases);

		WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
		// Starts from the base relations for the same voBL and adds direct entries keyed by
		// collection name; put replaces any entry already under that key.
		Map<String, Evidence> em = super.getRelations(requestArgs, parent, addAliases, voBL);

		if (baseService.getProject().hasReadPrivilege(4002)) {
			// Each added helper is an anonymous subclass whose getSubEvidenceCollectionName
			// returns its own map key.
			em.put("firmy", new AdresarEvidenceHelper(companyContext, parent) {
				@Override
				public String getSubEvidenceCollectionName() throws WSBusinessException {
					return "firmy";
				}
			});
		}

		if (baseService.getProject().hasReadPrivilege(6026)) {
			em.put("skupinyCen", new SkupCenEvidenceHelper(companyContext, parent) {
				@Override
				public String getSubEvidenceCollectionName() throws WSBusinessException {
					return "skupinyCen";
				}
			});
		}

		if (baseService.getProject().hasReadPrivilege(6001)) {
			em.put("skupinyZbozi", new SkupZbozEvidenceHelper(companyContext, parent) {
				@Override
				public String getSubEvidenceCollectionName() throws WSBusinessException {
					return "skupinyZbozi";
				}
			});
		}
		return em;
	}


}

/*
 * Serves the stavy sub-evidence of a parent object. The collection is read straight from the
 * parent's getStavyCeniku, and an extra ceniky relation is offered when read privilege 6003 is
 * granted.
 */
package cz.talretro.server;

import cz.talretro.api.ApiHelper;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestArgs;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.WSRelation;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.cen.CenikAbstract;
import cz.talretro.vo.cen.StavCen;

import java.util.Map;
import java.util.Set;

public class StavCenEvidenceHelper extends EvidenceHelperWithParent<WSValueObject> {
    /**
     * Cached parent cast, set the first time the parent is a CenikAbstract.
     */
    private CenikAbstract cenik;

    public StavCenEvidenceHelper(CompanyContextImpl companyContext, WSValueObject parent) {
        super(companyContext, parent, 6045, EvidenceType.STAV_CENIKU, "stavy");
    }

    @Override
    public CenikAbstract getParent() {
        if (cenik != null) {
            return cenik;
        }
        // A parent of another type is never cached, so getParent returns null and repeats the
        // check on each call.
        if (super.getParent() instanceof CenikAbstract) {
            cenik = (CenikAbstract) super.getParent();
        }
        return cenik;
    }

    @Override
    public String getSubEvidenceCollectionName() throws WSBusinessException {
        // The name depends on the API version reported by ApiHelper.isV2, so callers of the two
        // versions see different collection names.
        if (ApiHelper.isV2()) {
            return "stavyCeniku";
        }
        return "stavy";
    }

    @Override
    protected Map<WSRelation, EvidenceHelper.EvidenceFactory> getExtraRelations(RequestArgs requestArgs, WSValueObjectBL voBL, WSValueObject parent) {
        final Map<WSRelation, EvidenceFactory> relations = super.getExtraRelations(requestArgs, voBL, parent);
        if (getProject().hasReadPrivilege(6003)) {
            final WSRelation relation = new WSRelation(6003, "ceniky", "stavyCeniku");
            // The factory builds a new CenikEvidenceHelper on each call and overrides its
            // collection name to ceniky.
            final EvidenceFactory evidenceFactory = () -> new CenikEvidenceHelper(companyContext, parent) {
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
    protected Set<StavCen> getCollection(WSValueObjectBL voBL) throws WSBusinessException {
        // Relies on a CenikAbstract parent; with any other parent getParent returns null and this
        // call throws NullPointerException.
        return getParent().getStavyCeniku();
    }
}

/*
 * Evidence helper for AdrUdalost records, which can stand alone or sit under a parent value
 * object. Without a parent, counting and listing go through the superclass. With a parent, both
 * use getSet, so the count and the iterator come from the same set. It also adds relations to
 * users and contacts, each only when the project grants read privilege on that form. Factories for
 * these relations build helpers under the given parent with fixed collection names.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestArgs;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.WSRelation;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.adr.AdrUdalostMaj;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AdrUdalostEvidenceHelper extends EvidenceHelper {

    private final WSValueObject parent;

    public AdrUdalostEvidenceHelper(CompanyContextImpl companyContext, WSValueObject parent) {
        super(companyContext, 57131, EvidenceType.ADR_UDALOST, "udalosti");
        this.parent = parent;
    }

    @Override
    public String getSubEvidenceCollectionName() throws WSBusinessException {
        return "udalosti";
    }

    private Set<AdrUdalostMaj> getSet(WSValueObjectBL voBL) throws WSBusinessException {
        return Collections.emptySet();
    }

    @Override
    public int getRowCountInternal(WSValueObjectBL voBL, String namedFilter) throws WSBusinessException {
        // With a null parent, the count falls back to the generic superclass count for the named
        // filter.
        if (parent == null) {
            return super.getRowCountInternal(voBL, namedFilter);
        }

        return getSet(voBL).size();
    }

    @Override
    public Iterator<? extends WSValueObject> listInternal(WSValueObjectBL voBL, String namedFilter,
                                                          boolean usePagingEvict, Long offset, Long limit) throws WSBusinessException {
        if (parent == null) {
            return super.listInternal(voBL, namedFilter, usePagingEvict, offset, limit);
        }

        return getSet(voBL).iterator();
    }

    @Override
    protected Map<WSRelation, EvidenceHelper.EvidenceFactory> getExtraRelations(
            RequestArgs requestArgs, WSValueObjectBL voBL, WSValueObject parent) {

        // Adds to the superclass relations map instead of replacing it. Each entry holds a
        // factory, so no helper is created here.
        Map<WSRelation, EvidenceHelper.EvidenceFactory> relations = super.getExtraRelations(requestArgs, voBL, parent);
        if (getProject().hasReadPrivilege(20024)) {
            WSRelation relation = new WSRelation(20024, "osoby", "udalosti");
            EvidenceHelper.EvidenceFactory evidenceFactory =
                    () -> new UzivatelEvidenceHelper(companyContext, parent) {
                        @Override
                        public String getSubEvidenceCollectionName() throws WSBusinessException {
                            return "osoby";
                        }
                    };
            relations.put(relation, evidenceFactory);
        }
        if (getProject().hasReadPrivilege(4029)) {
            WSRelation relation = new WSRelation(4029, "kontakty", "udalosti");
            EvidenceHelper.EvidenceFactory evidenceFactory =
                    () -> new KontaktEvidenceHelper(companyContext, parent) {
                        @Override
                        public String getSubEvidenceCollectionName() throws WSBusinessException {
                            return "kontakty";
                        }
                    };
            relations.put(relation, evidenceFactory);
        }

        return relations;
    }
}

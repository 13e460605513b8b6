/*
 * Sub-evidence helper for access rights whose parent is a Role. It reports ROLE as the parent
 * evidence type and declares the parent required.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.SubEvidence;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.w.Role;

import java.util.Collection;

public class PristPravoEvidenceHelper extends EvidenceHelperWithParent<Role> implements SubEvidence {
    private final Role parent = null; 
    private final EvidenceType parentType = EvidenceType.ROLE;

    public PristPravoEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
        // The superclass receives null as parent; this class answers getParent from its own field
        // instead.
        super(companyContext, null, formId, evidenceType, evidenceName);
    }

    @Override
    public boolean hasParent() {
        // Derived from getParent, so it follows whatever parent that method returns.
        return getParent() != null;
    }

    @Override
    protected Collection<? extends WSValueObject> getCollection(WSValueObjectBL voBL) throws WSBusinessException {
        return null;
    }

    @Override
    public Role getParent() {
        return parent;
    }

    public EvidenceType getParentEvidenceType() {
        return parentType;
    }

    @Override
    public boolean isParentRequired() {
        return true;
    }
}

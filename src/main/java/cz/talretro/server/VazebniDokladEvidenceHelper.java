/*
 * Serves the VAZEBNI_DOKLAD evidence under form 24090 as the "vazebni-doklady" sub-evidence of a
 * Doklad. The parent is handed to the superclass and also kept here, and getVoBL sets it as the
 * master object on each business layer it returns. getCollection reads all records through that
 * business layer.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestContext;
import cz.talretro.api.SubEvidence;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.vyk.impl.VazebniDokladBLImpl;
import cz.talretro.vo.dok.Doklad;
import cz.talretro.vo.vyk.VazebniDoklad;

import java.util.Collection;

public class VazebniDokladEvidenceHelper
        extends EvidenceHelperWithParent<Doklad>
        implements SubEvidence {


    private final Doklad parent;

    private final EvidenceType parentEvidenceType;

    public VazebniDokladEvidenceHelper(CompanyContextImpl companyContext) {
        // Creates the helper with no parent and no parent type, so hasParent is false even though
        // isParentRequired reports true.
        this(companyContext, null, null);
    }

    public VazebniDokladEvidenceHelper(
            CompanyContextImpl companyContext,
            Doklad parent,
            EvidenceType parentEvidenceType
    ) {
        // The collection name given here is the same literal that getSubEvidenceCollectionName
        // returns.
        super(companyContext, parent,
                24090,
                EvidenceType.VAZEBNI_DOKLAD,
                "vazebni-doklady");
        this.parent = parent;
        this.parentEvidenceType = parentEvidenceType;
    }

    @Override
    public boolean hasParent() {
        return parent != null;
    }

    @Override
    protected Collection<VazebniDoklad> getCollection(WSValueObjectBL voBL) throws WSBusinessException {
        // The business layer is treated as VazebniDokladBLImpl, and every record its readAll
        // returns is passed back.
        VazebniDokladBLImpl vazbaBL = (VazebniDokladBLImpl)voBL;
        return vazbaBL.readAll();
    }

    @Override
    public Doklad getParent() {
        return parent;
    }

    public boolean isParentRequired() {
        return true;
    }

    public EvidenceType getParentEvidenceType() {
        return parentEvidenceType;
    }

    @Override
    public String getSubEvidenceCollectionName() throws WSBusinessException {
        return "vazebni-doklady";
    }

    @Override
    public WSValueObjectBL getVoBL(RequestContext requestContext) {
        VazebniDokladBLImpl voBL = (VazebniDokladBLImpl)super.getVoBL(requestContext);
        // The master is set on every returned business layer, including when the parent is null.
        voBL.setMasterVO(this.parent, null);
        return voBL;
    }
}

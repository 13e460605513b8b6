/*
 * Exposes the payment forms usable for one sales receipt as a sub-evidence of that receipt. The
 * receipt is fixed at construction and is always reported as the required parent. Listing loads
 * the payment-form codebook entries for the receipt's currency.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RelationsConstants;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.SubEvidence;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.FormaUhradyBLImpl;
import cz.talretro.service.dok.impl.ProdejkaHelper;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.dok.DoklFak;

import java.util.List;

public class ProdejkaFormaUhradyEvidenceHelper extends EvidenceHelper implements SubEvidence {

    private final DoklFak prodejka;

    private final FormaUhradyBLImpl formaUhradyBL;

    public ProdejkaFormaUhradyEvidenceHelper(CompanyContextImpl companyContext, DoklFak prodejka,
            WSValueObjectBL<?> voBL) {
        super(companyContext, 20036, EvidenceType.FORMA_UHRADY, RelationsConstants.FORMA_UHRADY);
        this.prodejka = prodejka;
        // The business layer is fetched once by its numeric id and reused by every list call.
        this.formaUhradyBL = (FormaUhradyBLImpl) voBL.getVoBL(8017);
    }

    @Override
    public String getSubEvidenceCollectionName() throws WSBusinessException {
        return RelationsConstants.FORMA_UHRADY;
    }

    public boolean hasParent() {
        return true;
    }

    @Override
    public WSIdable getParent() {
        return prodejka;
    }

    public EvidenceType getParentEvidenceType() {
        return EvidenceType.PRODEJKA;
    }

    public boolean isParentRequired() {
        return true;
    }

    /**
     * The request arguments, offset and limit are ignored, so the full list for the currency is
     * returned each time.
     */
    @Override
    public List<? extends WSIdable> list(RequestArgs requestArgs, Long offset, Long limit) throws WSBusinessException {
        final ProdejkaHelper helper = new ProdejkaHelper(formaUhradyBL);
        return helper.loadFormyUhradyCis(prodejka.getMena());
    }

    /**
     * Reading without privileges is allowed only for the payment-forms evidence name and refused
     * for any other.
     */
    @Override
    protected boolean allowReadSubevidenceWithoutPrivileges(String evidenceName) {
        return RelationsConstants.FORMA_UHRADY.equals(evidenceName);
    }

}

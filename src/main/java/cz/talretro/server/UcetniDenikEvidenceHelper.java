/*
 * Stores an optional StavZauctovani and pushes it into the UcetniDenikBLImpl for a request, after
 * which the BL rebuilds its parameters.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestContext;
import cz.talretro.api.StavZauctovani;
import cz.talretro.api.UcetniDenikEvidence;
import cz.talretro.service.vyk.impl.UcetniDenikBLImpl;

public class UcetniDenikEvidenceHelper extends EvidenceHelper implements UcetniDenikEvidence {
    /**
     * Stays null until setStavZauctovani is called. A null value leaves the BL's own setting
     * untouched.
     */
    private StavZauctovani stavZauctovani;

    public UcetniDenikEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
        super(companyContext, formId, evidenceType, evidenceName);
    }

    public void setStavZauctovani(StavZauctovani stavZauctovani) {
        this.stavZauctovani = stavZauctovani;
    }

    /**
     * Call after setStavZauctovani. The parameters are rebuilt even when no state was set.
     */
    public void initSql(RequestContext requestContext) {
        UcetniDenikBLImpl udBL = (UcetniDenikBLImpl) getVoBL(requestContext);

        if (stavZauctovani != null) {
            udBL.setStavZauctovani(stavZauctovani);
        }

        udBL.rebuildParameters();
    }
}

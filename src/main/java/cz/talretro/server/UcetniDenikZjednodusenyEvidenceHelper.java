/*
 * Handles StavZauctovani for UcetniDenikZjednodusenyBLImpl the same way as the UcetniDenik helper,
 * and adds grouped sums. getGroupedSumace checks getCanSumace, applies the request filter,
 * rebuilds the BL parameters and then lets GroupedSumaceHelper build the groups. Unlike the
 * general sumace helper, it does not check group or sum property names itself.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.ListParameters;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.StavZauctovani;
import cz.talretro.api.SumaceGroup;
import cz.talretro.api.UcetniDenikZjednodusenyEvidence;
import cz.talretro.service.WSAccessDeniedException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.dok.impl.GroupedSumaceHelper;
import cz.talretro.service.vyk.impl.UcetniDenikZjednodusenyBLImpl;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UcetniDenikZjednodusenyEvidenceHelper extends EvidenceHelper implements UcetniDenikZjednodusenyEvidence, SumaceEvidence {
    private static final Logger LOG = LoggerFactory.getLogger(UcetniDenikZjednodusenyEvidenceHelper.class);

    /**
     * Copied into the BL only when non-null, so an unset value keeps whatever state the BL already
     * holds.
     */
    private StavZauctovani stavZauctovani;

    public UcetniDenikZjednodusenyEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
        super(companyContext, formId, evidenceType, evidenceName);
    }

    public void setStavZauctovani(StavZauctovani stavZauctovani) {
        this.stavZauctovani = stavZauctovani;
    }

    /**
     * The cast requires getVoBL to return UcetniDenikZjednodusenyBLImpl; any other type throws
     * ClassCastException.
     */
    public void initSql(RequestContext requestContext) {
        UcetniDenikZjednodusenyBLImpl udlBL = (UcetniDenikZjednodusenyBLImpl) getVoBL(requestContext);

        if (stavZauctovani != null) {
            udlBL.setStavZauctovani(stavZauctovani);
        }

        udlBL.rebuildParameters();
    }

    public Collection<SumaceGroup> getGroupedSumace(RequestArgs requestArgs, ListParameters listParameters, List<String> fields,
                                                    List<String> groupBy, List<String> orderBy, List<String> period, String expression,
                                                    boolean includeBalances) {
        // The BL is fetched and cast outside the try block, so a failure here is not wrapped.
        UcetniDenikZjednodusenyBLImpl udlBL = (UcetniDenikZjednodusenyBLImpl) getVoBL(requestArgs.getRequestContext());
        try {
            if (getCanSumace(requestArgs)) {
            } else {
                throw new WSAccessDeniedException(udlBL.getMessage("akcePristupOdepren", "K této akci nemáte přístup."));
            }

            prepareFilter(requestArgs, requestArgs.getRequestContext(), udlBL, listParameters, false);

            // rebuildParameters runs after prepareFilter, so it sees the filter this request just
            // set. It also runs before GroupedSumaceHelper is built from the BL.
            udlBL.rebuildParameters();

            GroupedSumaceHelper sumace = new GroupedSumaceHelper(udlBL, fields, groupBy, orderBy, period, expression, includeBalances);

            return sumace.createSumyInfo();
        } catch (WSBusinessException e) {
            throw new RuntimeException(e);
        }
    }
}

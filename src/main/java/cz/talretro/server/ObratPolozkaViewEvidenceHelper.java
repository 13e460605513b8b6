/*
 * Serves a view evidence whose business object is an ObratPolozkaViewBLImpl, obtained from getVoBL
 * and cast. Both initSql and getGroupedSumace end their setup with rebuildParameters on that
 * object, so its query parameters reflect the current state before they are used. For grouped sums
 * the order is fixed: access check, then request filter, then rebuild, and only then the
 * GroupedSumaceHelper that computes the result.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.ListParameters;
import cz.talretro.api.ObratPolozkaViewEvidence;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.SumaceGroup;
import cz.talretro.service.WSAccessDeniedException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.dok.impl.GroupedSumaceHelper;
import cz.talretro.service.vyk.impl.ObratPolozkaViewBLImpl;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObratPolozkaViewEvidenceHelper extends EvidenceHelper implements ObratPolozkaViewEvidence, SumaceEvidence {
    private static final Logger LOG = LoggerFactory.getLogger(ObratPolozkaViewEvidenceHelper.class);

    public ObratPolozkaViewEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
        super(companyContext, formId, evidenceType, evidenceName);
    }

    @Override
    public void initSql(RequestContext requestContext) {
        // The cast assumes the evidence's business object is an ObratPolozkaViewBLImpl; any other
        // type fails here with ClassCastException.
        ObratPolozkaViewBLImpl obratPolozkaViewBL = (ObratPolozkaViewBLImpl) getVoBL(requestContext);
        obratPolozkaViewBL.rebuildParameters();
    }


    @Override
    public Collection<SumaceGroup> getGroupedSumace(RequestArgs requestArgs, ListParameters listParameters, List<String> fields, List<String> groupBy, List<String> orderBy, List<String> period, String expression, boolean includeBalances) {
      ObratPolozkaViewBLImpl obratPolozkaViewBL = (ObratPolozkaViewBLImpl) getVoBL(requestArgs.getRequestContext());
        try {
            if (!getCanSumace(requestArgs)) {
                throw new WSAccessDeniedException(obratPolozkaViewBL.getMessage("akcePristupOdepren", "K této akci nemáte přístup."));
            }
            // The filter from listParameters must be in place before rebuildParameters, otherwise
            // the rebuilt parameters and the sums would not include it.
            prepareFilter(requestArgs, requestArgs.getRequestContext(), obratPolozkaViewBL, listParameters, false);
            obratPolozkaViewBL.rebuildParameters();
            GroupedSumaceHelper sumace = new GroupedSumaceHelper(obratPolozkaViewBL, fields, groupBy, orderBy, period, expression, includeBalances);
            return sumace.createSumyInfo();
        } catch (WSBusinessException e) {
            // The method declares no checked exceptions, so a WSBusinessException from these steps
            // is rethrown unchecked with the original as its cause.
            throw new RuntimeException(e);
        }
    }

}

/*
 * Computes summary totals (sumace) for an evidence. Both entry points follow the same order: get
 * the business-logic object for the request context, require getCanSumace to pass, and apply the
 * request's list filter through prepareFilter. Only then do they build a helper whose
 * createSumyInfo returns the groups. getSumace gives plain totals and works only for DokladBLImpl.
 * getGroupedSumace first checks every requested group and sum property, then takes period, order,
 * expression and balance options.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.ListParameters;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.SumaceGroup;
import cz.talretro.net.server.http.error.ActionNotSupportedException;
import cz.talretro.service.WSAccessDeniedException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.service.dok.impl.GroupedSumaceHelper;
import cz.talretro.service.dok.impl.SumaceDokladuHelper;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.util.WSBeanUtils;
import cz.talretro.vo.UnknownPropertyException;

import java.util.Collection;
import java.util.List;

public class SumaceEvidenceHelper extends EvidenceHelper implements SumaceEvidence {

    public SumaceEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
        super(companyContext, formId, evidenceType, evidenceName);
    }

    /**
     * A BL that is not a DokladBLImpl raises ActionNotSupportedException before any permission
     * check, so the caller learns the action is absent rather than denied.
     */
    @Override
    public Collection<SumaceGroup> getSumace(RequestArgs requestArgs, ListParameters listParameters) throws WSBusinessException {
        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        if (voBL instanceof DokladBLImpl) {
            if (getCanSumace(requestArgs)) {
                // prepareFilter runs before SumaceDokladuHelper is created, so the helper gets a
                // BL that already carries this request's filter.
                prepareFilter(requestArgs, requestArgs.getRequestContext(), voBL, listParameters, false);
                SumaceDokladuHelper sumace = new SumaceDokladuHelper((DokladBLImpl) voBL);
                return sumace.createSumyInfo();
            } else {
                throw new WSAccessDeniedException(voBL.getMessage("akcePristupOdepren", "K této akci nemáte přístup."));
            }
        } else {
            throw new ActionNotSupportedException();
        }
    }

    /**
     * Permission is checked first, then each groupBy property, then each fields property, all
     * before any filtering. A bad name in either list ends the request with a message naming it.
     */
    public Collection<SumaceGroup> getGroupedSumace(RequestArgs requestArgs, ListParameters listParameters, List<String> fields,
                                                    List<String> groupBy, List<String> orderBy, List<String> period, String expression,
                                                    boolean includeBalances) throws WSBusinessException {

        try {
            WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
            if (getCanSumace(requestArgs)) {
            } else {
                throw new WSAccessDeniedException(voBL.getMessage("akcePristupOdepren", "K této akci nemáte přístup."));
            }

            // Group properties are checked before sum properties. The first failing name throws at
            // once, so only one bad property is reported per request.
            for (String propName : groupBy) {
                if (!((WSValueObjectBLImpl) voBL).isSumacePossible(propName)) {
                    String msg = voBL.getMessage("sumacePodleVlastnostiNeniMozneGrupovat", "Podle vlastnosti '%p' není možné grupovat.", new Object[]{propName});
                    throw new WSBusinessException(msg);
                }
            }
            for (String propName : fields) {
                if (!((WSValueObjectBLImpl) voBL).isSumacePossible(propName)) {
                    String msg = voBL.getMessage("sumacePodleVlastnostiNeniMozneSumovat", "Vlastnost '%p' není možné sumovat.", new Object[]{propName});
                    throw new WSBusinessException(msg);
                }
            }

            prepareFilter(requestArgs, requestArgs.getRequestContext(), voBL, listParameters, false);

            GroupedSumaceHelper sumace = new GroupedSumaceHelper((WSValueObjectBLImpl) voBL, fields, groupBy, orderBy, period, expression, includeBalances);

            // When a period is given and secondary filters exist, the period's property must not
            // appear in the filter's text form. The test is a plain substring match: with a period
            // on property datum, a filter whose text contains datumSplat also raises the error.
            if (!period.isEmpty() && voBL.getSecondaryFilters() != null) {
                final GroupedSumaceHelper.PeriodFilter periodFilter = sumace.parsePeriodFilter(period);
                String filter = String.valueOf(voBL.getSecondaryFilters());
                if (filter.contains(periodFilter.getPropertyName())) {
                    throw new WSBusinessException(voBL.getMessage("sumPeriodProperty", "Vlastnost z parametru period je zároveň použitá ve filtru."));
                }
            }

            return sumace.createSumyInfo();
        } catch (WSBeanUtils.WSPropertyNotFoundException e) {
            throw new UnknownPropertyException(e.getPropertyName());
        }
    }
}

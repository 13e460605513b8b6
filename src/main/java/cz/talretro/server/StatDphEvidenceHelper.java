/*
 * Prepares the BL of a state evidence for one request. initBL checks the typPohybu parameter,
 * parses an optional date and puts the resulting filterOmezeneStatyDph filter on the id property.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestContext;
import cz.talretro.api.StatDphEvidence;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.net.server.http.error.IllegalParameterFormatException;
import cz.talretro.net.server.http.error.UnsupportedParameterValueException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.adr.impl.StatBLImpl;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.util.WSStringUtils;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;

public class StatDphEvidenceHelper extends EvidenceHelper implements StatDphEvidence {
    /**
     * Accepted typPohybu values, compared ignoring case.
     */
    public static final String[] PARAM_TYP_POHYBU_POSSIBLE_VALUES = {"typPohybu.prijem", "typPohybu.vydej"};

    public StatDphEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
        super(companyContext, formId, evidenceType, evidenceName);
    }

    @Override
    public void initBL(final String date, final String typPohybu, RequestContext requestContext) throws WSBusinessException {
        final StatBLImpl voBL = (StatBLImpl) getVoBL(requestContext);

        // An empty typPohybu is allowed; any other value must match one entry. For example,
        // "TYPPOHYBU.VYDEJ" passes, while "typPohybu.x" raises UnsupportedParameterValueException
        // listing both values.
        if (WSStringUtils.isNotEmpty(typPohybu) && Arrays.stream(PARAM_TYP_POHYBU_POSSIBLE_VALUES).noneMatch(p -> p.equalsIgnoreCase(typPohybu))) {
            throw new UnsupportedParameterValueException("typPohybuK", Arrays.stream(PARAM_TYP_POHYBU_POSSIBLE_VALUES));
        }

        // Anything but an explicit vydej counts as prijem, including an empty parameter.
        final boolean isPrijem = WSStringUtils.isEmpty(typPohybu) || "typPohybu.prijem".equalsIgnoreCase(typPohybu);
        final WSFilters.WSFilter wsFilter;
        try {
            final Calendar parsedDate = WSFormatUtil.parseShortUrlDate(date);
            // A date that parses to null selects the undated filter variant.
            wsFilter = (parsedDate != null) ? voBL.filterOmezeneStatyDph(parsedDate, isPrijem) : voBL.filterOmezeneStatyDph(isPrijem);
        } catch (ParseException e) {
            // A malformed date is reported as an illegal datum parameter with the yyyy-MM-dd
            // format.
            throw new IllegalParameterFormatException("datum", new String[]{"yyyy-MM-dd"});
        } catch (WSDaoException e) {
            final String errMsg = voBL.getMessage("filtrStatyDphChyba", "Při vytváření filtru pro státy DPH došlo k chybě.");
            throw new WSBusinessException(errMsg, e);
        }

        // A null filter leaves the BL without an id filter.
        if (wsFilter != null) {
            voBL.putPropertyFilter("id", wsFilter);
        }
    }
}

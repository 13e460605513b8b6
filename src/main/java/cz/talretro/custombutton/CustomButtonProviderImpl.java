package cz.talretro.custombutton;

import cz.talretro.api.CustomButtonProvider;
import cz.talretro.api.EvidenceType;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBLFactory;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.w.CustomButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user-defined buttons of a company, read from its custom button records (form 30032).
 */
public class CustomButtonProviderImpl implements CustomButtonProvider {

    private static final int CUSTOM_BUTTON_FORM_ID = 30032;

    private static final String DETAIL_LOCATION = "detail";

    /**
     * Buttons carry no location of their own: each one acts on a record, so it is shown in the
     * record detail ("detail") and a request for the list location ("list") gets none.
     *
     * @param location only buttons shown there ("list" or "detail"); null for all
     * @return for each button of the evidence its "Name" (the button's code), link template "url"
     *         and "location"
     */
    public List<Map<String, Object>> getAvailableActionsAttrForEvidence(UctoProject project, EvidenceType evidenceType,
            String location) throws WSDaoException {
        List<Map<String, Object>> result = new ArrayList<>();
        // Any location other than "detail" returns an empty list without touching the database.
        // This covers "list" and any unknown value. Only null or "detail" reads the records.
        if (location != null && !DETAIL_LOCATION.equals(location)) {
            return result;
        }
        // Try-with-resources closes the business logic even when reading or casting fails.
        try (WSValueObjectBL<?> bl = WSBLFactory.createBL(CUSTOM_BUTTON_FORM_ID, project)) {
            for (Object o : bl.readTO(WSFilters.eq("evidence", evidenceType.getPath()))) {
                // Every record read through this form's business logic is cast to CustomButton.
                // Anything else throws ClassCastException.
                CustomButton button = (CustomButton) o;
                Map<String, Object> attrs = new HashMap<>();
                attrs.put("Name", button.getKod());
                attrs.put("url", button.getUrl());
                // Always "detail", matching the location rule above.
                attrs.put("location", DETAIL_LOCATION);
                result.add(attrs);
            }
        }
        return result;
    }
}

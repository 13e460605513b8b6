/*
 * Computes the summary totals for the current filter of a document form. createSumyInfo picks
 * every numeric property whose name starts with sum and that the business logic allows to be
 * summed. It sorts them by name and passes them to GroupedSumaceHelper, which groups the totals by
 * currency code.
 */
package cz.talretro.service.dok.impl;

import cz.talretro.api.SumaceGroup;
import cz.talretro.config.WSValSetting;
import cz.talretro.service.WSBusinessException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Souhrnne sumy dokladu v aktualnim filtru evidence: soucty castek dokladu (ciselne vlastnosti
 * {@code sum*}) po menach dokladu.
 */
public class SumaceDokladuHelper {

    private final DokladBLImpl<?> bl;

    public SumaceDokladuHelper(DokladBLImpl<?> bl) {
        this.bl = bl;
    }

    public Collection<SumaceGroup> createSumyInfo() throws WSBusinessException {
        List<String> fields = new ArrayList<>();
        for (String p : bl.getAllProperties()) {
            WSValSetting setting = bl.getValidationSetting(p);
            // All three conditions must hold: the sum prefix, a numeric validation type and
            // isSumacePossible; a property with no validation setting is skipped.
            if (p.startsWith("sum") && setting != null && setting.getTypeId() == WSValSetting.TYPE_NUMERIC
                    && bl.isSumacePossible(p)) {
                fields.add(p);
            }
        }
        // Sorting fixes the order of the totals by name, whatever order getAllProperties returns.
        Collections.sort(fields);
        return new GroupedSumaceHelper(bl, fields, List.of("mena.kod"), List.of(), List.of(), null, false).createSumyInfo();
    }
}

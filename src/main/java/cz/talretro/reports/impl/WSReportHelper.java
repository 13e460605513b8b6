package cz.talretro.reports.impl;

import cz.talretro.WSProject;
import cz.talretro.dao.query.IOrder;
import cz.talretro.dao.query.WSOrder;
import cz.talretro.service.EvidenceTypeMapping;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSFormInfoSettings;
import cz.talretro.service.WSValueObjectBL;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Vestavene sestavy formularu a prace s nimi. Kazdy formular, ktery ma value objekty, ma dve
 * sestavy: vychozi {@code detail} (kazdy zaznam ve vlastnim oddilu) a {@code seznam}, ktery navic
 * tiskne soucty ciselnych vlastnosti.
 */
public class WSReportHelper {

    /** Kod vychozi sestavy formulare. */
    public static final String DETAIL = "detail";

    /** Kod sestavy se soucty. */
    public static final String SEZNAM = "seznam";

    /**
     * @param formInfo formular
     * @return vestavene sestavy formulare; prazdny seznam u formulare bez value objektu
     */
    static List<WSReportDescriptor> getBuiltInReports(WSFormInfo formInfo) {
        // A new list with new descriptors is created on every call, so setter changes made by a
        // caller do not carry over to the next call.
        List<WSReportDescriptor> result = new ArrayList<>();
        // A form without a value object class has no built-in reports.
        if (formInfo == null || formInfo.getVoClassName() == null) {
            return result;
        }
        WSReportDescriptor detail = new WSReportDescriptor(formInfo.getCode(), DETAIL, "Detail");
        // Only detail is marked default, so a default lookup always resolves to it.
        detail.setDefault(true);
        result.add(detail);

        WSReportDescriptor seznam = new WSReportDescriptor(formInfo.getCode(), SEZNAM, "Seznam se součty");
        seznam.setSumovana(true);
        result.add(seznam);
        return result;
    }

    /**
     * Prevede razeni sestavy na razeni, ktere umi business logika: vlastnosti, podle kterych nelze
     * radit, vynecha.
     *
     * @param reportBL tistena sestava
     * @param logika business logika tistenych zaznamu
     * @param reportDescriptor popis sestavy
     * @return razeni v poradi sestavy; prazdne, kdyz sestava zadne nema
     */
    public Set<IOrder> prepareOrderingByReportDescriptor(WSReportImpl reportBL, WSValueObjectBL<?> logika,
            WSReportDescriptor reportDescriptor) {
        // The LinkedHashSet keeps the descriptor's order, which sets the sort priority.
        Set<IOrder> result = new LinkedHashSet<>();
        List<String> ordering = reportDescriptor.getOrdering();
        if (ordering == null) {
            return result;
        }
        for (String item : ordering) {
            String property = item.trim();
            // "-name" and "- name" both sort descending by "name". An item that is empty or just
            // "-" is skipped, as is any property the business logic cannot sort by.
            boolean ascending = !property.startsWith("-");
            if (!ascending) {
                property = property.substring(1).trim();
            }
            if (!property.isEmpty() && logika.isSortableProperty(property)) {
                result.add(new WSOrder(property, ascending));
            }
        }
        return result;
    }

    /**
     * Sestavy, jejichz nastaveni muze uzivatel menit: vestavene sestavy evidenci, ktere smi cist.
     *
     * @param project projekt uzivatele
     * @param reportId jmeno sestavy ({@link WSReportDescriptor#getNameForAutoTiskNormalized()});
     *        {@code null} = vsechny
     * @return sestavy
     */
    public List<WSReportDescriptor> getConfigurableReports(WSProject project, String reportId) {
        // Form ids repeated across mappings are kept once, in mapping order.
        Set<Integer> formIds = new LinkedHashSet<>();
        for (EvidenceTypeMapping mapping : EvidenceTypeMapping.getMappings().values()) {
            formIds.add(mapping.getMasterFormId());
        }
        List<WSReportDescriptor> result = new ArrayList<>();
        for (int formId : formIds) {
            if (!project.hasReadPrivilege(formId)) {
                continue;
            }
            for (WSReportDescriptor rd : getBuiltInReports(WSFormInfoSettings.getFormInfo(formId))) {
                // The name comparison ignores case.
                if (reportId == null || rd.getNameForAutoTiskNormalized().equalsIgnoreCase(reportId)) {
                    result.add(rd);
                }
            }
        }
        return result;
    }

    /**
     * @param project projekt uzivatele
     * @param name jmeno sestavy ({@link WSReportDescriptor#getNameForAutoTiskNormalized()})
     * @return vestavena sestava daneho jmena; {@code null}, kdyz takova neni
     */
    public WSReportDescriptor getReportByNameForAutoTisk(WSProject project, String name) {
        // The name is split at the last dash, so "F-detail" looks up form "F". When there is no
        // dash, or the dash is the first character, no report is returned. name must not be null.
        int idx = name.lastIndexOf('-');
        if (idx <= 0) {
            return null;
        }
        WSFormInfo formInfo = WSFormInfoSettings.getFormInfoByCode(name.substring(0, idx));
        if (formInfo == null || !project.hasReadPrivilege(formInfo.getId())) {
            return null;
        }
        for (WSReportDescriptor rd : getBuiltInReports(formInfo)) {
            if (rd.getNameForAutoTiskNormalized().equalsIgnoreCase(name)) {
                return rd;
            }
        }
        return null;
    }
}

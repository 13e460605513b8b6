package cz.talretro.service.dok.impl;

import cz.talretro.reports.Exportable;
import cz.talretro.reports.impl.WSReportDescriptor;
import cz.talretro.reports.impl.WSReportImpl;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.impl.WSReportAdapterImpl;
import cz.talretro.vo.WSValueObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tisk dokladu: sestavy, podle kterych se jednotlive doklady tisknou.
 */
public final class TiskDokladuHelper {

    private TiskDokladuHelper() {
    }

    /**
     * Pro kazdy doklad sestavy formulare evidence (pro stat legislativy firmy), kazda s tim jednim
     * dokladem jako daty a s titulkem podle sestavy.
     *
     * @param jenVychozi jen vychozi sestava formulare; jinak vsechny jeho sestavy
     * @param localeCode jazyk tisku
     * @return sestavy podle dokladu v poradi dokladu; doklad bez sestavy ma prazdny seznam
     */
    public static Map<WSValueObject, List<Exportable>> createReportBLsByDoklad(WSValueObjectBL<?> voBL,
            Iterator<? extends WSValueObject> data, boolean jenVychozi, String localeCode) {
        // Descriptors are looked up once and reused for every document.
        WSReportImpl hledani = new WSReportImpl();
        String stat = voBL.getCurrentLegislationCountryCode();
        List<WSReportDescriptor> sestavy;
        if (jenVychozi) {
            WSReportDescriptor vychozi = hledani.getDefaultReportForForm(voBL.getFormInfo(), voBL.getProject(), stat);
            // With no default report each document gets an empty list.
            sestavy = vychozi != null ? List.of(vychozi) : List.of();
        } else {
            sestavy = hledani.getReportsForForm(voBL.getFormInfo(), voBL.getProject(),
                    stat != null ? Collections.singleton(stat) : null);
        }
        // Keeps document order; a document equal to an earlier one replaces its entry.
        Map<WSValueObject, List<Exportable>> result = new LinkedHashMap<>();
        while (data.hasNext()) {
            WSValueObject doklad = data.next();
            List<Exportable> reporty = new ArrayList<>();
            for (WSReportDescriptor rd : sestavy) {
                // A new report and adapter per document and descriptor, so no document shares
                // report state or data with another.
                WSReportImpl report = new WSReportImpl();
                report.setDataBL(voBL);
                report.setLocaleCode(localeCode);
                // Each report holds exactly one document as its data.
                report.setData(List.of(doklad));
                WSReportAdapterImpl adapter = new WSReportAdapterImpl(voBL);
                adapter.setReportDescriptor(rd);
                report.initTitle(rd, adapter);
                reporty.add(report);
            }
            result.put(doklad, reporty);
        }
        return result;
    }
}

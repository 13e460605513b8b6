package cz.talretro.service.dok.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cz.talretro.reports.impl.WSReportDescriptor;
import cz.talretro.reports.impl.WSReportImpl;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSFormInfoSettings;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.dok.AutoTisk;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.DoklInt;
import cz.talretro.vo.dok.DoklObch;

/**
 * Sestavy pro tisk dokladu modulu podle druhu tisku: druh {@code typTiskDokladu.doklad} tiskne
 * vsemi sestavami formulare dokladu, ostatni druhy sestavami, jejichz kod obsahuje jmeno druhu
 * (napr. {@code typTiskDokladu.dodaciList} sestavami s {@code dodaciList} v kodu).
 */
public class AutoTiskBLImpl extends UctoBLImpl<AutoTisk> {

    private static final String PREFIX = "typTiskDokladu.";
    private static final String DOKLAD = PREFIX + "doklad";

    public AutoTiskBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @param typDoklFormId formular typu dokladu modulu; formular dokladu je mu cislem nejblize
     * @return sestavy formulare dokladu modulu pro stat legislativy firmy
     */
    public List<WSReportDescriptor> getReportDescriptors(String typTiskDoklK, String modul, int typDoklFormId) {
        int formId = -1;
        // The closest form id among the three document classes wins. For type form 30060,
        // candidates 30054 and 30005 give 30054. On a tie the earlier class is kept, because the
        // comparison is strict.
        for (Class<?> c : new Class<?>[] {DoklFak.class, DoklInt.class, DoklObch.class}) {
            int id = DokladBLImpl.findFormId(c.getName(), modul, typDoklFormId);
            if (id != -1 && (formId == -1 || Math.abs(id - typDoklFormId) < Math.abs(formId - typDoklFormId))) {
                formId = id;
            }
        }
        List<WSReportDescriptor> result = new ArrayList<>();
        // With no document form for the module, there are no reports.
        if (formId == -1) {
            return result;
        }
        String stat = getCurrentLegislationCountryCode();
        // The prefix is stripped and the rest lowercased, so matching against report codes ignores
        // case. A key without the prefix is used whole.
        String druh = typTiskDoklK.startsWith(PREFIX) ? typTiskDoklK.substring(PREFIX.length()).toLowerCase() : typTiskDoklK.toLowerCase();
        for (WSReportDescriptor rd : new WSReportImpl().getReportsForForm(WSFormInfoSettings.getFormInfo(formId), getProject(),
                stat != null ? Collections.singleton(stat) : null)) {
            // DOKLAD is compared with the full key, so a bare "doklad" is filtered by report code.
            // Reports without a code are kept only for DOKLAD.
            if (DOKLAD.equals(typTiskDoklK) || rd.getReportCode() != null && rd.getReportCode().toLowerCase().contains(druh)) {
                result.add(rd);
            }
        }
        return result;
    }
}

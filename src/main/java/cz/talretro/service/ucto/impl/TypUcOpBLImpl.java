package cz.talretro.service.ucto.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.ucto.TypUcOp;

/**
 * Business logika predpisu zauctovani (typu ucetnich operaci).
 */
public class TypUcOpBLImpl extends UctoBLImpl<TypUcOp> {

    /**
     * Default form id handed to findFormId in both lookups.
     */
    private static final int FORM_ID = 2010;

    public TypUcOpBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Formular predpisu zauctovani pro doklady modulu a smeru pohybu. Tabulka formularu ma
     * formulare predpisu podle modulu; kdyz modul vlastni nema, plati spolecny formular, ktery
     * slouzi prijmu i vydeji.
     *
     * @param modul modul dokladu, napr. {@code FAV}
     * @param typPohybu smer pohybu dokladu ({@code typPohybu.prijem} / {@code typPohybu.vydej})
     */
    public static int getTypUcOpFormId(String modul, String typPohybu) {
        // A result of -1 means the module has no form of its own. The second lookup, with a null
        // module, then finds the shared form.
        int formId = DokladBLImpl.findFormId(TypUcOp.class.getName(), modul, FORM_ID);
        return formId != -1 ? formId : DokladBLImpl.findFormId(TypUcOp.class.getName(), null, FORM_ID);
    }
}

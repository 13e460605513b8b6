package cz.talretro.service.dok.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.WSValueObject;

/**
 * Business logika ciselniku stavu obchodnich dokladu.
 */
public class StavDoklObchCisBLImpl extends UctoBLImpl<WSValueObject> {

    private static final String VO_CLASS = "cz.talretro.vo.dok.StavDoklObchCis";
    private static final int FORM_ID = 15010;

    public StavDoklObchCisBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @param modul modul obchodniho dokladu, napr. {@code OBP}
     * @return formular stavu obchodnich dokladu modulu; bez formularu modulu spolecny formular
     */
    public static int getStavDoklObchCisFormId(String modul) {
        // -1 means the module has no form of its own.
        int formId = DokladBLImpl.findFormId(VO_CLASS, modul, FORM_ID);
        // Falls back to the form looked up without a module.
        return formId != -1 ? formId : DokladBLImpl.findFormId(VO_CLASS, null, FORM_ID);
    }
}

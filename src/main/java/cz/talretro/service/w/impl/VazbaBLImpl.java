package cz.talretro.service.w.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.w.Vazba;

/**
 * Business logika uzivatelskych vazeb mezi objekty (formular 30028): strana A je objekt s klicem
 * beanu {@code beanKeyA} a id {@code idTabA}.
 */
public class VazbaBLImpl extends UctoBLImpl<Vazba> {

    /**
     * Adds no logic: all behaviour comes from UctoBLImpl for Vazba.
     */
    public VazbaBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }
}

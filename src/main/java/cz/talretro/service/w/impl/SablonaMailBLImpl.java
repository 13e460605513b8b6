package cz.talretro.service.w.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.w.SablonaMail;

/**
 * Business logika sablon e-mailu (formular 1053); sablona se hleda podle kodu.
 */
public class SablonaMailBLImpl extends UctoBLImpl<SablonaMail> {

    /**
     * Adds nothing beyond the inherited UctoBLImpl behaviour for this form.
     */
    public SablonaMailBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }
}

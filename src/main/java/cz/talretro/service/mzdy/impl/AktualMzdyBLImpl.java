package cz.talretro.service.mzdy.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.mzdy.AktualMzdy;

/**
 * Business logika aktualnich mezd (vypoctenych mezd zamestnancu za mesic).
 */
public class AktualMzdyBLImpl extends UctoBLImpl<AktualMzdy> {

    public AktualMzdyBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }
}

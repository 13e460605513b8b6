package cz.talretro.service.dok.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;

/**
 * Business logika polozek obchodnich dokladu (nabidky, poptavky, objednavky).
 */
public class PolObchBLImpl extends PolDoklBLImpl {

    public PolObchBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }
}

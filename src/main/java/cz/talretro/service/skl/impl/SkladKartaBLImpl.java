package cz.talretro.service.skl.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.skl.SkladKarta;

/**
 * Business logika skladovych karet (formular 7002): karta je zbozi ceniku na skladu v ucetnim
 * obdobi.
 */
public class SkladKartaBLImpl extends UctoBLImpl<SkladKarta> {

    public SkladKartaBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }
}

/*
 * Business logic for wage components; it adds nothing to UctoBLImpl and handles rows as plain
 * WSValueObject.
 */
package cz.talretro.service.mzdy.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.WSValueObject;

/**
 * Business logika mzdovych slozek.
 */
public class MzdSlozBLImpl extends UctoBLImpl<WSValueObject> {

    public MzdSlozBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }
}

/*
 * Business logic for payment methods of sales receipts; all behaviour is inherited from
 * UctoBLImpl, and the class only fixes the value type.
 */
package cz.talretro.service.dok.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.dok.FormaUhrady;

/**
 * Business logika forem uhrady prodejek.
 */
public class FormaUhradyBLImpl extends UctoBLImpl<FormaUhrady> {

    public FormaUhradyBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }
}

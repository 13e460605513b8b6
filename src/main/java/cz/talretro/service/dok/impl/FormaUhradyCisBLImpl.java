/*
 * Business logic for the payment-method code list; all behaviour is inherited from UctoBLImpl, and
 * this class only binds it to FormaUhradyCis.
 */
package cz.talretro.service.dok.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.dok.FormaUhradyCis;

/**
 * Business logika ciselniku forem uhrady.
 */
public class FormaUhradyCisBLImpl extends UctoBLImpl<FormaUhradyCis> {

    public FormaUhradyCisBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }
}

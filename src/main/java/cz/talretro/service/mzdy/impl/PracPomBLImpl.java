/*
 * Business logic for employment relationships (PracPom); all behaviour is inherited from
 * UctoBLImpl, which gets the service and form info.
 */
package cz.talretro.service.mzdy.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.mzdy.PracPom;

/**
 * Business logika pracovnich pomeru.
 */
public class PracPomBLImpl extends UctoBLImpl<PracPom> {

    public PracPomBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }
}

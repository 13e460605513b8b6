/*
 * Business logic for document series; it adds no behaviour of its own to the inherited UctoBLImpl,
 * and its constructor only passes the service and form info on.
 */
package cz.talretro.service.dok.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.dok.Rada;

/**
 * Business logika dokladovych rad.
 */
public class RadaBLImpl extends UctoBLImpl<Rada> {

    public RadaBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }
}

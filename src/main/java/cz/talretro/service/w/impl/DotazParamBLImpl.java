/*
 * Binds the inherited UctoBLImpl business logic to DotazParam records without adding or overriding
 * any behaviour.
 */
package cz.talretro.service.w.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.w.DotazParam;

/**
 * Business logika parametru uzivatelskych dotazu (formular 30019).
 */
public class DotazParamBLImpl extends UctoBLImpl<DotazParam> {

    public DotazParamBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }
}

package cz.talretro.service.w.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.w.Integrace;

/**
 * Business logika integraci (formular 30038): registrace partnera, pod kterou firma provozuje
 * jeho doplnky ({@code statusIntegrace.*}).
 */
public class IntegraceBLImpl extends UctoBLImpl<Integrace> {

    public IntegraceBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }
}

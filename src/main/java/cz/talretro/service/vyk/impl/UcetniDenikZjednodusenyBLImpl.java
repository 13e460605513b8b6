package cz.talretro.service.vyk.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;

/**
 * Business logika zjednoduseneho ucetniho deniku (formular 24002): zapisy deniku se stejnymi
 * parametry jako denik.
 */
public class UcetniDenikZjednodusenyBLImpl extends UcetniDenikBLImpl {

    /**
     * Adds no behaviour; it filters exactly as UcetniDenikBLImpl.
     */
    public UcetniDenikZjednodusenyBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }
}

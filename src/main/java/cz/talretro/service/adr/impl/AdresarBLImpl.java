package cz.talretro.service.adr.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.adr.Adresar;

/**
 * Business logika adresare firem (formular 4002); firma se hleda podle kodu.
 */
public class AdresarBLImpl extends UctoBLImpl<Adresar> {

    public AdresarBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }
}

/*
 * Business logic for contact persons that adds nothing of its own; all reading and saving is
 * inherited from UctoBLImpl through the passed service and form info.
 */
package cz.talretro.service.adr.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.adr.Kontakt;

/**
 * Business logika kontaktnich osob firem adresare (formulare 4003 a 4029).
 */
public class KontaktBLImpl extends UctoBLImpl<Kontakt> {

    public KontaktBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }
}

package cz.talretro.service.cen.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.WSViewBLImpl;
import cz.talretro.vo.cen.CenikView;

/**
 * Business logika pohledu na cenik: radek pohledu ma stejne id jako zaznam ceniku (formular 6003).
 */
public class CenikViewBLImpl extends WSViewBLImpl<CenikView> {

    public CenikViewBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo, 6003, null);
    }

    /**
     * @return business logika ceniku, sdilena ve sluzbe
     */
    public CenikBLImpl getCenikBL() {
        // This cast holds only while the master BL of form 6003 is a CenikBLImpl.
        return (CenikBLImpl) getMasterBeanVoBL();
    }
}

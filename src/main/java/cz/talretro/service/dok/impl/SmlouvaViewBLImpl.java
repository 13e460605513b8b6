package cz.talretro.service.dok.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.WSViewBLImpl;
import cz.talretro.vo.dok.SmlouvaView;

/**
 * Business logika vypisu smluv: radky vypisu maji stejne id jako smlouvy evidence smluv.
 */
public class SmlouvaViewBLImpl extends WSViewBLImpl<SmlouvaView> {

    private static final int FORM_SMLOUVA = 4101;

    public SmlouvaViewBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        // FORM_SMLOUVA is the master form; rows share their ids with its contracts.
        super(baseService, formInfo, FORM_SMLOUVA, null);
    }

    /**
     * @return business logika smluv, jejichz radky vypis ukazuje
     */
    public SmlouvaBLImpl getSmlouvaBL() {
        // The cast holds only while the master form is served by SmlouvaBLImpl.
        return (SmlouvaBLImpl) getMasterBeanVoBL();
    }
}

package cz.talretro.service.vyk.impl;

import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.dok.impl.VazbaDoklBLImpl;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.dok.Doklad;
import cz.talretro.vo.vyk.VazebniDoklad;

/**
 * Business logika vazebnich dokladu: vazby, ve kterych je hlavni doklad na kterekoli strane.
 */
public class VazebniDokladBLImpl extends UctoBLImpl<VazebniDoklad> {

    private static final String MASTER = "_masterVO";
    private static final String TYP = "typVazbyDoklK";

    public VazebniDokladBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Omezi evidenci na vazby hlavniho dokladu.
     *
     * @param typVazbyDoklK jen vazby typu; {@code null} = vsech typu
     */
    public void setMasterVO(Doklad master, String typVazbyDoklK) {
        // A null master stores null under the master key, replacing any master filter set by an
        // earlier call. Both sides are tried because the master may stand on side A or on side B
        // of a link.
        putPropertyFilter(MASTER, master == null ? null
                : WSFilters.or(VazbaDoklBLImpl.stranaVazby(master, "A"), VazbaDoklBLImpl.stranaVazby(master, "B")));
        // This is stored under its own key, so every call replaces the type filter as well as the
        // master filter.
        putPropertyFilter(TYP, typVazbyDoklK == null ? null : WSFilters.eq(TYP, typVazbyDoklK));
    }
}

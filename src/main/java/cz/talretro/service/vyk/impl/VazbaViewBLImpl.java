package cz.talretro.service.vyk.impl;

import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSFormInfoSettings;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.vyk.VazbaView;

/**
 * Business logika vypisu uzivatelskych vazeb. Strana vazby je dana klicem beanu (jednoduche jmeno
 * tridy value objektu s malym pocatecnim pismenem) a id zaznamu.
 */
public class VazbaViewBLImpl extends UctoBLImpl<VazbaView> {

    /**
     * Key of the property filter; each call replaces the previous filter.
     */
    private static final String MASTER = "_masterObject";

    public VazbaViewBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Omezi vypis na vazby zaznamu {@code id} evidence formulare {@code formId} (na kterekoli
     * strane vazby); {@code id == null} omezeni zrusi.
     */
    public void setMasterObject(int formId, Integer id) {
        WSFormInfo info = WSFormInfoSettings.getFormInfo(formId);
        // An unknown form or one without a value object class clears the filter, the same as a
        // null id.
        if (id == null || info == null || info.getVoClassName() == null) {
            putPropertyFilter(MASTER, null);
            return;
        }
        // The class name without its package, e.g. VazbaView gives the key vazbaView. A name
        // without a dot is taken whole.
        String simple = info.getVoClassName().substring(info.getVoClassName().lastIndexOf('.') + 1);
        String beanKey = Character.toLowerCase(simple.charAt(0)) + simple.substring(1);
        // A link matches when the record is on either side, A or B.
        putPropertyFilter(MASTER, WSFilters.or(
                WSFilters.and(WSFilters.eq("beanKeyA", beanKey), WSFilters.eq("idTabA", id)),
                WSFilters.and(WSFilters.eq("beanKeyB", beanKey), WSFilters.eq("idTabB", id))));
    }
}

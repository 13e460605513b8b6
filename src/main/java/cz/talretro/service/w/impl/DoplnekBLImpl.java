package cz.talretro.service.w.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.service.addons.dto.AddonDto;
import cz.talretro.vo.w.Doplnek;
import cz.talretro.vo.w.Integrace;

import java.util.List;

/**
 * Business logika doplnku firmy (formular 30039): doplnek integrace s vlastnim API uzivatelem
 * a adresami, ktere firma vola pri zmene jeho stavu ({@code statusDoplnku.*}).
 */
public class DoplnekBLImpl extends UctoBLImpl<Doplnek> {

    public DoplnekBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Smaze doplnek z firmy (jeho API uzivatele maze volajici).
     */
    public void delete(Doplnek doplnek) throws WSBusinessException {
        // Only the id of the addon is used for deletion.
        delete(doplnek.getId());
    }

    /**
     * @return doplnek z obchodu instalovany k objektu prvniho parametru; novy (neaktivni, s adresami
     *         z obchodu) se ulozi
     */
    public Doplnek createOrGetDoplnek(AddonDto addonDto, List<AddonObjectParam> params, Integrace integrace)
            throws WSBusinessException {
        // Only the first parameter determines the object and further ones are ignored. An empty
        // list looks up an addon without an object.
        AddonObjectParam object = params.isEmpty() ? null : params.get(0);
        Doplnek doplnek = findFirstTO(WSFilters.and(WSFilters.eq("addonStoreId", addonDto.getId()),
                WSFilters.eq("objectId", object != null ? object.getId() : null)));
        // Store URLs and the inactive state are set only on creation; an addon that already exists
        // keeps its stored values.
        if (doplnek == null) {
            doplnek = new Doplnek();
            doplnek.setAddonStoreId(addonDto.getId());
            doplnek.setIntegrace(integrace);
            if (object != null) {
                doplnek.setObjectId(object.getId());
                doplnek.setObjectBeanKey(object.getBeanKey());
            }
            doplnek.setActivateUrl(addonDto.getActivateUrl());
            doplnek.setDeactivateUrl(addonDto.getDeactivateUrl());
            doplnek.setConfigUrl(addonDto.getConfigUrl());
            doplnek.setPauseUrl(addonDto.getPauseUrl());
            doplnek.setUnpauseUrl(addonDto.getUnpauseUrl());
            doplnek.setStatusUrl(addonDto.getStatusUrl());
            doplnek.setStatusK("statusDoplnku.neaktivni");
            // Saved before returning, so a repeated call with the same store id and object finds
            // this row instead of creating a second one.
            update(doplnek);
        }
        return doplnek;
    }

    /**
     * @return doplnek instalovany k zaznamu {@code objectId} evidence beanu {@code beanKey}, nebo null
     */
    public Doplnek findByAddonObject(Integer objectId, String beanKey) throws WSDaoException {
        // Both object id and bean key must match; only the first match is returned.
        return findFirstTO(WSFilters.and(WSFilters.eq("objectId", objectId), WSFilters.eq("objectBeanKey", beanKey)));
    }
}

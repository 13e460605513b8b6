package cz.talretro.service.addons;

import cz.talretro.service.WSBusinessException;
import cz.talretro.service.addons.dto.AddonDto;
import cz.talretro.service.addons.dto.PartnerDto;

/**
 * The addon store: the addons the company can activate and their partners.
 */
public interface AddonStoreService {

    /**
     * Throws when the store address is not set, the addon is unknown, or the store fails.
     */
    AddonDto getAddonById(Integer id) throws WSBusinessException;

    PartnerDto getPartnerById(Integer id) throws WSBusinessException;
}

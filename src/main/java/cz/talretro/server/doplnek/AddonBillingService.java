package cz.talretro.server.doplnek;

import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.w.Doplnek;

/**
 * Billing of the company's addons in the licence administration.
 */
public interface AddonBillingService {

    /** Starts billing the addon; fails when it cannot be billed. */
    void addAddon(Doplnek doplnek) throws WSBusinessException;

    /** Stops billing the addon. */
    void cancelAddon(Doplnek doplnek) throws WSBusinessException;

    /** Fails when the company's licence does not allow billed addons. */
    void checkCompanyLicense() throws WSBusinessException;
}

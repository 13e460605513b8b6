/*
 * Refuses all addon billing. Adding and cancelling an addon each log the addon's id and then call
 * checkCompanyLicense. That method always throws PaymentRequiredException, so neither call ever
 * returns normally. The refusal text comes from the addon business logic under a message key, with
 * a Czech fallback.
 */
package cz.talretro.server.doplnek;

import cz.talretro.api.ServerConfiguration;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.w.impl.DoplnekBLImpl;
import cz.talretro.util.PaymentRequiredException;
import cz.talretro.vo.w.Doplnek;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Billing of addons through the licence administration. This server has no verified licence and
 * no licence administration, so every billed step is refused ({@link PaymentRequiredException},
 * HTTP 402) before anything changes.
 */
public class AddonBillingServiceImpl implements AddonBillingService {

    private static final Logger LOG = LoggerFactory.getLogger(AddonBillingServiceImpl.class);

    private final DoplnekBLImpl doplnekBL;
    private final String companyLicenseId;

    public AddonBillingServiceImpl(DoplnekBLImpl doplnekBL, ServerConfiguration serverConfiguration, String companyLicenseId) {
        this.doplnekBL = doplnekBL;
        // The licence id is used only in the info log line.
        this.companyLicenseId = companyLicenseId;
    }

    @Override
    public void addAddon(Doplnek doplnek) throws WSBusinessException {
        LOG.debug("addAddon(doplnek={})", doplnek.getId());
        checkCompanyLicense();
    }

    @Override
    public void cancelAddon(Doplnek doplnek) throws WSBusinessException {
        LOG.debug("cancelAddon(doplnek={})", doplnek.getId());
        checkCompanyLicense();
    }

    @Override
    public void checkCompanyLicense() {
        LOG.info("Placené doplňky vyžadují ověřenou licenci firmy (licence {}), server ji nemá", companyLicenseId);
        throw new PaymentRequiredException(doplnekBL.getMessage("addonBillingNeniLicence",
                "Placené doplňky nejsou na licenci firmy povoleny."));
    }
}

/*
 * Finds the integration record of an add-on partner by partner id. If there is none, it builds a
 * new record with the partner's registration URL, the waiting status and a newly generated random
 * secret part, then saves it.
 */
package cz.talretro.service.w.impl;

import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.addons.dto.AddonDto;
import cz.talretro.service.addons.dto.PartnerDto;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.w.Integrace;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Business logika integraci (formular 30038): registrace partnera, pod kterou firma provozuje
 * jeho doplnky ({@code statusIntegrace.*}).
 */
public class IntegraceBLImpl extends UctoBLImpl<Integrace> {

    public IntegraceBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return integrace partnera doplnku; nova (ceka na registraci, s vlastni casti sdileneho
     *         tajemstvi) se ulozi
     */
    public Integrace getOrCreateIntegrace(AddonDto addonDto, PartnerDto partnerDto) throws WSBusinessException {
        // Reuses the first record with this partner id; a new record and secret are made only when
        // none is found.
        Integrace integrace = findFirstTO(WSFilters.eq("partnerId", partnerDto.getId()));
        if (integrace == null) {
            integrace = new Integrace();
            integrace.setPartnerId(partnerDto.getId());
            integrace.setRegisterUrl(partnerDto.getRegisterUrl());
            integrace.setStatusK("statusIntegrace.cekajici");
            // SecureRandom fills 32 bytes. Unpadded URL-safe Base64 turns them into a 43-character
            // token part (256 bits / 6 bits per character, rounded up).
            byte[] secret = new byte[32];
            new SecureRandom().nextBytes(secret);
            integrace.setAuthTokenPart(Base64.getUrlEncoder().withoutPadding().encodeToString(secret));
            // The new record is stored before it is returned, so the caller gets the saved record.
            update(integrace);
        }
        return integrace;
    }
}

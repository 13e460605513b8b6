/*
 * Validates and stores foreign-currency exchange rates, where a rate is identified by its currency
 * and its day. validate adds rules on top of the inherited check. createOrUpdate and
 * getMenyProChybejiciKurzy both use findKurz to look up the rate for a currency and day.
 * createOrUpdate reuses the id of a stored rate so that update overwrites it.
 * getMenyProChybejiciKurzy collects the currencies for which the lookup finds nothing.
 */
package cz.talretro.service.ucto.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSValidationException;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.ucto.Kurz;
import cz.talretro.vo.ucto.Mena;

import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Business logika kurzu cizich men. Mena ma pro kazdy den nejvyse jeden kurz.
 */
public class KurzBLImpl extends UctoBLImpl<Kurz> {

    public KurzBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Kontrola kurzu: krome obecne kontroly mena, den a kladny kurz i mnozstvi.
     */
    @Override
    public void validate(Kurz kurz) throws WSValidationException {
        super.validate(kurz);
        if (kurz.getMena() == null) {
            throw new WSValidationException("mena", getMessage("kurzBezMeny", "Kurz musí mít měnu."));
        }
        if (kurz.getPlatiOdData() == null) {
            throw new WSValidationException("platiOdData", getMessage("kurzBezData", "Kurz musí mít datum."));
        }
        // The rate and the quantity must both be above zero, so values such as 0 or -1 fail under
        // the field kurz; the message can read the currency code because a missing currency
        // already threw above.
        if (kurz.getKurz() <= 0 || kurz.getKurzMnozstvi() <= 0) {
            throw new WSValidationException("kurz", getMessage("kurzNekladny",
                    "Kurz měny %p musí být kladný.", kurz.getMena().getKod()));
        }
    }

    /**
     * Ulozi kurz; kdyz uz mena pro den kurz ma, prepise jej.
     */
    public void createOrUpdate(Kurz kurz) throws WSBusinessException {
        Kurz ulozeny = findKurz(kurz.getMena(), kurz.getPlatiOdData());
        // If a different object for the same currency and day is stored, for example id 7, the new
        // rate takes id 7, so update rewrites that row instead of adding a second rate for the
        // day; the same instance already carries its id.
        if (ulozeny != null && ulozeny != kurz) {
            kurz.setId(ulozeny.getId());
        }
        update(kurz);
    }

    /**
     * @return meny, ktere pro den kurz nemaji
     */
    public Set<Mena> getMenyProChybejiciKurzy(Collection<Mena> meny, Calendar datum) throws WSDaoException {
        // The LinkedHashSet keeps the order of the given currencies and drops duplicates.
        Set<Mena> result = new LinkedHashSet<>();
        for (Mena mena : meny) {
            if (findKurz(mena, datum) == null) {
                result.add(mena);
            }
        }
        return result;
    }

    private Kurz findKurz(Mena mena, Calendar datum) throws WSDaoException {
        // The lookup matches platiOdData exactly, so the Calendar passed in must equal the stored
        // day value.
        return findFirstTO(WSFilters.and(WSFilters.eq("mena", mena), WSFilters.eq("platiOdData", datum)));
    }
}

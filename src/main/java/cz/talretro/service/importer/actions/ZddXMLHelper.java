/*
 * Links a ZDD document (side A) to a payment document (side B) with a link record of type
 * VAZBA_ZDD, and removes those links again. Creating a link fills a fresh link value object field
 * by field through the link business logic's accessor and stores it. Removing links first refuses
 * when the ZDD already has a payment, then deletes the matching links inside one business task.
 */
package cz.talretro.service.importer.actions;

import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.dok.impl.DoklFakBLImpl;
import cz.talretro.service.dok.impl.VazbaDoklBLImpl;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.DoklInt;
import cz.talretro.vo.dok.VazbaDokl;

/**
 * Vazba zalohoveho danoveho dokladu (strana A) na uhradu zalohy (strana B).
 */
public final class ZddXMLHelper {

    /**
     * The same key is written into typVazbyDoklK when a link is created and is used as the filter
     * when links are deleted, so both methods depend on it.
     */
    public static final String VAZBA_ZDD = "typVazbyDokl.vazbaZDD";

    private ZddXMLHelper() {
    }

    /**
     * Vytvori vazbu ZDD na uhradu s castkou.
     */
    public static void vytvorVazbuZDD(DoklFakBLImpl doklFakBL, DoklFak zdd, DoklInt uhrada, double castka)
            throws WSBusinessException {
        VazbaDoklBLImpl vazbyBL = doklFakBL.getVazbyDoklBL();
        VazbaDokl vazba = vazbyBL.newVoInstance();
        WSValueObjectBLImpl<VazbaDokl>.VoAccessor v = vazbyBL.new VoAccessor();
        // Fields are set by property name. Side A is always the ZDD and side B the payment, and
        // the delete filter relies on this orientation.
        v.setValue(vazba, "typVazbyDoklK", VAZBA_ZDD);
        v.setValue(vazba, "modulA", zdd.getModul());
        v.setValue(vazba, "idDoklA", zdd.getId());
        v.setValue(vazba, "modulB", uhrada.getModul());
        v.setValue(vazba, "idDoklB", uhrada.getId());
        v.setValue(vazba, "castka", castka);
        // Stores the link without the payment check that zrusVazbuZDD makes.
        vazbyBL.update(vazba);
    }

    /**
     * Zrusi vazby ZDD na uhrady; ZDD, ke kteremu uz existuje uhrada, zustane beze zmeny.
     */
    public static void zrusVazbuZDD(DoklFakBLImpl doklFakBL, DoklFak zdd) throws WSBusinessException {
        // The guard runs before any deletion, so a ZDD that already has a payment throws and keeps
        // all its links.
        if (!doklFakBL.isDokladBezUhrad(zdd)) {
            throw new WSBusinessException(doklFakBL.getMessage("zalohyNelzeVytvoritNeboSmazatVazbuZDDSuhradou",
                    "Nelze vytvořit nebo smazat vazbu ZDD pokud k dokladu již existuje úhrada.\nNejprve zrušte vazbu úhrady."));
        }
        VazbaDoklBLImpl vazbyBL = doklFakBL.getVazbyDoklBL();
        // The lambda returns null because no result is needed from the task.
        doklFakBL.doBusinessTask(() -> {
            // Only links of the ZDD type where this document is on side A match; links where it is
            // side B stay untouched.
            for (VazbaDokl v : vazbyBL.readTO(WSFilters.and(WSFilters.eq("typVazbyDoklK", VAZBA_ZDD),
                    VazbaDoklBLImpl.stranaVazby(zdd, "A")))) {
                vazbyBL.delete(v.getId());
            }
            return null;
        });
    }
}

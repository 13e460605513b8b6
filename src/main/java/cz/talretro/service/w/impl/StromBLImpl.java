package cz.talretro.service.w.impl;

import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.w.Strom;

/**
 * Business logika stromu (formular 30012): stromy kategorii zaznamu tabulek.
 */
public class StromBLImpl extends UctoBLImpl<Strom> {

    /** Tabulka ceniku, jejiz zaznamy primarni strom ceniku tridi. */
    static final String TABULKA_CENIK = "ccenik";

    public StromBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Zalozi primarni strom ceniku, nema-li ho firma jeste.
     *
     * @param nazev nazev stromu; null = nazev z jazykoveho balicku
     * @return primarni strom ceniku (existujici nebo novy)
     */
    public Strom createPrimarniStromCenikuIfNotExists(String nazev) throws WSBusinessException {
        // The lookup and the creation run in one business task.
        return doBusinessTask(() -> {
            // The lookup uses only the table and the primary flag; the code set below plays no
            // part in finding an existing tree.
            Strom strom = findFirstTO(WSFilters.and(WSFilters.eq("tabulka", TABULKA_CENIK), WSFilters.eq("primarni", true)));
            if (strom == null) {
                strom = newVoInstance();
                strom.setKod("STROM_CENIK");
                strom.setNazev(nazev != null ? nazev : getMessage("stromCenikuNazev", "Strom ceníku"));
                strom.setTabulka(TABULKA_CENIK);
                strom.setPrimarni(true);
                update(strom);
            }
            return strom;
        });
    }
}

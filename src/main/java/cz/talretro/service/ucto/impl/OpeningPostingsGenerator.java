package cz.talretro.service.ucto.impl;

import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.nast.impl.UcetniObdobiBLImpl;
import cz.talretro.vo.nast.UcetniObdobi;

/**
 * Otevreni ucetnich knih nasledujiciho obdobi: konecne stavy rozvahovych uctu uzavreneho obdobi
 * se prenesou jako pocatecni stavy (obraty mesice 0) nasledujiciho obdobi.
 */
public class OpeningPostingsGenerator {

    /**
     * Account kind compared with druhUctuK; at least one account of this kind must exist before
     * the books of a period are opened.
     */
    private static final String DRUH_OTEVRENI = "druhUctu.otevknih";

    private final UcetniObdobiBLImpl obdobiBL;

    public OpeningPostingsGenerator(UcetniObdobiBLImpl obdobiBL) {
        this.obdobiBL = obdobiBL;
    }

    /**
     * @throws WSBusinessException osnova nema ucet otevreni ucetnich knih
     */
    public void validateOpenPostingsSettings(UcetniObdobi obdobi) throws WSBusinessException {
        // Passes as soon as any account of the opening kind exists. Which account it is does not
        // matter here; only its absence fails.
        if (((UcetBLImpl) obdobiBL.getVoBL(2001)).findFirstTO(WSFilters.eq("druhUctuK", DRUH_OTEVRENI)) == null) {
            throw new WSBusinessException(obdobiBL.getMessage("chybiUcetOtevreni",
                    "Pro otevření účetních knih období %p chybí účet otevření knih.", obdobi.getKod()));
        }
    }

    /**
     * Prepocte obraty obdobi, cimz do nej prenese pocatecni stavy rozvahovych uctu.
     */
    public void generate(UcetniObdobi obdobi) throws WSBusinessException {
        ((ObratBLImpl) obdobiBL.getVoBL(2008)).prepoctiObraty(obdobi);
    }
}

package cz.talretro.service.nast.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.service.impl.WSLocalizedBLImpl;
import cz.talretro.vo.nast.Nastaveni;
import cz.talretro.vo.nast.UcetniObdobi;

import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Business logika ucetnich obdobi (formular 1005). Obdobi plati od {@code platiOdData} do
 * {@code platiDoData} vcetne; obdobi se neprekryvaji.
 */
public class UcetniObdobiBLImpl extends UctoBLImpl<UcetniObdobi> implements WSLocalizedBLImpl {

    private static final Logger LOG = LoggerFactory.getLogger(UcetniObdobiBLImpl.class);

    public UcetniObdobiBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return obdobi, do ktereho den patri; {@code null}, kdyz zadne
     */
    public UcetniObdobi findUcetniObdobiKDatu(Calendar den) throws WSDaoException {
        return findFirstTO(WSFilters.and(WSFilters.le("platiOdData", den), WSFilters.ge("platiDoData", den)));
    }

    /**
     * @return obdobi, do ktereho den patri; jinak obdobi, jehoz zacatek nebo konec je ke dni
     *         nejblize; {@code null}, kdyz firma zadne obdobi nema
     */
    public UcetniObdobi findNejblizsiUcetniObdobiKDatu(Calendar den) throws WSDaoException {
        UcetniObdobi obdobi = findUcetniObdobiKDatu(den);
        if (obdobi != null) {
            return obdobi;
        }
        long t = den.getTimeInMillis();
        long nejmensi = Long.MAX_VALUE;
        for (UcetniObdobi uo : readTO(null)) {
            long vzdalenost = Math.min(Math.abs(uo.getPlatiOdData().getTimeInMillis() - t),
                    Math.abs(uo.getPlatiDoData().getTimeInMillis() - t));
            if (vzdalenost < nejmensi) {
                nejmensi = vzdalenost;
                obdobi = uo;
            }
        }
        return obdobi;
    }

    /**
     * @return obdobi, ktere zacina nejdrive po konci obdobi; {@code null}, kdyz zadne takove neni
     */
    public UcetniObdobi getNasledujiciUcetniObdobi(UcetniObdobi obdobi) throws WSDaoException {
        UcetniObdobi nasledujici = null;
        List<UcetniObdobi> pozdejsi = readTO(WSFilters.ge("platiOdData", obdobi.getPlatiDoData()));
        for (UcetniObdobi uo : pozdejsi) {
            if (uo.getPlatiOdData().after(obdobi.getPlatiDoData())
                    && (nasledujici == null || uo.getPlatiOdData().before(nasledujici.getPlatiOdData()))) {
                nasledujici = uo;
            }
        }
        return nasledujici;
    }

    /**
     * @throws WSBusinessException kdyz nasledujici obdobi neexistuje
     */
    public void checkNasledujiciUcetniObdobi(UcetniObdobi nasledujici) throws WSBusinessException {
        if (nasledujici == null) {
            throw new WSBusinessException(getMessage("neniNasledujiciUcetniObdobi",
                    "Není založeno následující účetní období."));
        }
    }

    /**
     * @return firma vede podvojne ucetnictvi (nastaveni platne dnes), ne danovou evidenci
     */
    public boolean isUcto() {
        Nastaveni nastaveni = getUctoProject().getNastaveniReadOnly();
        if (nastaveni == null) {
            try {
                nastaveni = getUctoProject().getNastaveni(getSessionManager());
            } catch (WSBusinessException e) {
                LOG.warn("Nastaveni firmy nelze precist: {}", e.getMessage());
                return false;
            }
        }
        return nastaveni.isPodvojUcto();
    }
}

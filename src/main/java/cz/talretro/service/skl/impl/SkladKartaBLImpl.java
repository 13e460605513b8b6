package cz.talretro.service.skl.impl;

import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.ZamekException;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.service.nast.impl.UcetniObdobiBLImpl;
import cz.talretro.service.w.impl.ZamekBLImpl;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.vo.cen.Cenik;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.dok.PolObch;
import cz.talretro.vo.nast.UcetniObdobi;
import cz.talretro.vo.skl.SkladKarta;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Business logika skladovych karet (formular 7002): karta je zbozi ceniku na skladu v ucetnim
 * obdobi.
 */
public class SkladKartaBLImpl extends UctoBLImpl<SkladKarta> {

    private static final Logger LOG = LoggerFactory.getLogger(SkladKartaBLImpl.class);

    static final String PRIJEM = "typPohybu.prijem";

    /** Modul prijatych objednavek, jejichz polozky jsou pozadavky na vydej. */
    private static final String MODUL_OBJEDNAVKA_PRIJATA = "OBP";

    public SkladKartaBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Stav skladu (prijmy minus vydeje polozek skladovych pohybu) po cenicich a skladech k datu.
     *
     * @param sklad jen tento sklad; null = vsechny
     * @return klic "idCenik:idSklad", hodnota stav v merne jednotce
     */
    Map<String, BigDecimal> spoctiStavy(Calendar datum, Bsp sklad) {
        // This sums all movements dated up to datum, not just one period. Receipts add and every
        // other movement type subtracts. Items without a price list or warehouse are ignored.
        List<Object[]> rows = session().createQuery("select p.cenik.id, p.sklad.id, sum(case when d.typPohybuK = :prijem"
                + " then p.mnozMjSkl else -p.mnozMjSkl end) from PolDokl p join p.doklInt d where d.datVyst <= :datum"
                + " and p.cenik is not null and p.sklad is not null" + (sklad != null ? " and p.sklad = :sklad" : "")
                + " group by p.cenik.id, p.sklad.id", Object[].class)
                .setParameter("prijem", PRIJEM).setParameter("datum", datum)
                .setProperties(sklad != null ? Map.of("sklad", sklad) : Map.of()).list();
        Map<String, BigDecimal> stavy = new HashMap<>();
        for (Object[] r : rows) {
            // The key is idCenik:idSklad. Callers rebuild the same string to look values up, and
            // split it back at the colon.
            stavy.put(r[0] + ":" + r[1], (BigDecimal) r[2]);
        }
        return stavy;
    }

    /**
     * Prepocte stavy skladovych karet obdobi z polozek skladovych pohybu do konce obdobi; karty
     * chybejici k pohybum zalozi.
     *
     * @param karty jen tyto karty obdobi (bez zakladani novych); null = vsechny
     */
    public void prepoctiSklad(UcetniObdobi uo, Collection<SkladKarta> karty) throws WSBusinessException {
        LOG.debug("prepoctiSklad({})", uo.getKod());
        doBusinessTask(() -> {
            // Stock is taken as of the period's end date.
            Map<String, BigDecimal> stavy = spoctiStavy(uo.getPlatiDoData(), null);
            for (SkladKarta karta : karty != null ? karty : readTO(WSFilters.eq("ucetObdobi", uo))) {
                // Removing matched entries leaves only combinations that have movements but no
                // card in the period.
                BigDecimal stav = stavy.remove(karta.getCenik().getId() + ":" + karta.getSklad().getId());
                // A card with no movements is reset to zero.
                karta.setStavMJ(stav != null ? stav : BigDecimal.ZERO);
            }
            // New cards are created only in a full recalculation; with an explicit list, the
            // leftovers are dropped.
            if (karty == null) {
                for (Map.Entry<String, BigDecimal> e : stavy.entrySet()) {
                    String[] ids = e.getKey().split(":");
                    SkladKarta karta = newVoInstance();
                    karta.setCenik(session().load(Cenik.class, Integer.valueOf(ids[0])));
                    karta.setSklad(session().load(Bsp.class, Integer.valueOf(ids[1])));
                    karta.setUcetObdobi(uo);
                    karta.setStavMJ(e.getValue());
                    session().persist(karta);
                }
            }
            // Flushing makes sure changed and persisted cards are written within the business
            // task.
            session().flush();
            return null;
        });
    }

    /**
     * Realizuje davku pozadavku na vydej: polozkam prijatych objednavek se skladem, ktere jeste nemaji
     * vyhrazene cele mnozstvi, vyhradi z volneho stavu karty aktualniho obdobi, co jde. Polozky
     * zamcenych dokladu realizuje jen ucetni; jinak je preskoci, nebo pri {@code failIfZamceno}
     * skonci chybou.
     *
     * @param idPocatecniPolozky zpracuji se polozky s vetsim id
     * @param pocet nejvyse tolik polozek
     * @return id posledni zpracovane polozky, je-li mozna dalsi davka; null = hotovo
     */
    public Integer realizujPozadavkyNaVydej(Integer idPocatecniPolozky, int pocet, boolean failIfZamceno,
            boolean uzivUcetni) throws WSBusinessException {
        return doBusinessTask(() -> {
            // Keyset paging by id: only items of received orders that have a warehouse and price
            // list and still lack part of the requested quantity.
            List<PolObch> polozky = session().createQuery("select p from PolObch p where p.id > :od and p.modul = :modul"
                    + " and p.sklad is not null and p.cenik is not null and p.mnozMjSkl > p.mnozMjReal order by p.id",
                    PolObch.class).setParameter("od", idPocatecniPolozky).setParameter("modul", MODUL_OBJEDNAVKA_PRIJATA)
                    .setMaxResults(pocet).list();
            ZamekBLImpl zamekBL = (ZamekBLImpl) getVoBL(30100);
            UcetniObdobi uo = ((UcetniObdobiBLImpl) getVoBL(1005)).findUcetniObdobiKDatu(WSCalendarUtil.getActualCalendar());
            for (PolObch pol : polozky) {
                // Accountants bypass the lock check.
                if (!uzivUcetni && pol.getDoklObch() != null && zamekBL.isZamknuto(pol.getDoklObch())) {
                    if (failIfZamceno) {
                        throw new ZamekException(getMessage("pozadavkyZamcenyDoklad",
                                "Doklad %p je zamčený, požadavky na výdej nelze realizovat.", pol.getDoklObch().getKod()));
                    }
                    // Skipped items still count toward the batch, so paging moves past them.
                    continue;
                }
                // Without a period for today, no card is looked up and every item is skipped.
                SkladKarta karta = uo == null ? null : findFirstTO(WSFilters.and(WSFilters.eq("cenik", pol.getCenik()),
                        WSFilters.eq("sklad", pol.getSklad()), WSFilters.eq("ucetObdobi", uo)));
                if (karta == null) {
                    continue;
                }
                // This reserves the lesser of free stock (stock minus reservations) and the item's
                // remainder. Example: stock 10, reserved 7, item wants 5 with 1 done, so min(3, 4)
                // = 3.
                BigDecimal vyhradit = karta.getStavMJ().subtract(karta.getPozadavkyMJ())
                        .min(pol.getMnozMjSkl().subtract(pol.getMnozMjReal()));
                // Zero or negative free stock reserves nothing.
                if (vyhradit.signum() > 0) {
                    pol.setMnozMjReal(pol.getMnozMjReal().add(vyhradit));
                    karta.setPozadavkyMJ(karta.getPozadavkyMJ().add(vyhradit));
                }
            }
            session().flush();
            // A full batch returns its last id even when nothing follows; the next call then
            // returns null.
            return polozky.size() < pocet ? null : polozky.get(polozky.size() - 1).getId();
        });
    }
}

/*
 * Prepares bulk orders from items of commercial documents and keeps the items' realised quantities
 * in step with stock cards. Items are grouped per price-list entry and warehouse into
 * HromadnaObjInfo records whose quantity to order sums what each item still lacks (stock quantity
 * minus realised, never below zero). zohlednitRezervace then lowers that by free stock and by what
 * other items already order, and createVoAndParujDoklObchMulti saves the resulting documents and
 * marks the source items as ordered. updateRefreshRealizovano works the other way, handing each
 * card's stock to items in date order and storing the total as the card's demand. Stock cards are
 * looked up in the accounting period of the current date.
 */
package cz.talretro.service.dok.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.dok.DoklObch;
import cz.talretro.vo.dok.PolObch;

import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.DokladCopyUtil.HromadnaObjInfo;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.service.nast.impl.UcetniObdobiBLImpl;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.util.WSMath;
import cz.talretro.vo.cen.Cenik;
import cz.talretro.vo.dok.PolDokl;
import cz.talretro.vo.nast.UcetniObdobi;
import cz.talretro.vo.skl.SkladKarta;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Business logika obchodnich dokladu: nabidky, poptavky a objednavky podle modulu formulare.
 */
public class DoklObchBLImpl extends DokladBLImpl<DoklObch> {

    /**
     * Form numbers passed to getVoBL for warehouses, stock cards and accounting periods.
     */
    private static final int FORM_SKLAD = 7020;
    private static final int FORM_SKLAD_KARTA = 7002;
    private static final int FORM_UCETNI_OBDOBI = 1005;
    /**
     * Value written into objednatK of each source item once a new document covering it is saved.
     */
    private static final String OBJEDNANO = "objednat.objednano";

    public DoklObchBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return business logika polozek dokladu modulu evidence
     */
    public PolDoklBLImpl getPolDoklBL() {
        // The item form is the PolObch form of this evidence's module whose number is closest to
        // this form's number (see findFormId).
        return (PolDoklBLImpl) getVoBL(findFormId(PolObch.class.getName(), getModulKey(), getFormInfo().getId()));
    }

    /**
     * @return sklady firmy
     */
    @SuppressWarnings("unchecked")
    public List<Bsp> readSklady() throws WSDaoException {
        // Copied into a new list, so callers can change it without changing the list that readAll
        // returned.
        return new ArrayList<>((List<Bsp>) getVoBL(FORM_SKLAD).readAll());
    }

    /**
     * Podklady objednavky polozek ve skladech {@code sklady}, jeden na polozku; prazdny seznam
     * skladu vybere polozky bez skladu nebo bez ceniku.
     */
    public List<HromadnaObjInfo> prepareHromadnaInfo(List<PolObch> polozky, ArrayList<Bsp> sklady) {
        List<HromadnaObjInfo> result = new ArrayList<>();
        for (PolObch pol : polozky) {
            // With no warehouses given, an item is taken when it lacks a warehouse or a price-list
            // entry; otherwise only when its warehouse is in the list. Each taken item gets its
            // own record, and nothing is summed.
            if (sklady.isEmpty() ? pol.getSklad() == null || pol.getCenik() == null : sklady.contains(pol.getSklad())) {
                HromadnaObjInfo info = new HromadnaObjInfo(pol.getCenik(), pol.getSklad());
                pridej(info, pol);
                result.add(info);
            }
        }
        return result;
    }

    /**
     * Podklady objednavky skladovych polozek (cenik a sklad mezi {@code sklady}), secteny po
     * cenicich a skladech.
     */
    public Map<Cenik, Map<Bsp, HromadnaObjInfo>> prepareHromadnaInfo(List<PolObch> polozky, List<Bsp> sklady) {
        Map<Cenik, Map<Bsp, HromadnaObjInfo>> result = new LinkedHashMap<>();
        for (PolObch pol : polozky) {
            if (pol.getCenik() != null && pol.getSklad() != null && sklady.contains(pol.getSklad())) {
                // Both maps are LinkedHashMap, so entries keep the order in which items first name
                // a price-list entry and warehouse. Items of the same pair add into one record,
                // e.g. remainders 6 and 2 give 8 to order.
                pridej(result.computeIfAbsent(pol.getCenik(), c -> new LinkedHashMap<>())
                        .computeIfAbsent(pol.getSklad(), s -> new HromadnaObjInfo(pol.getCenik(), s)), pol);
            }
        }
        return result;
    }

    /**
     * Podklady objednavky skladovych polozek dokladu {@code doklObchIds}.
     */
    public Map<Cenik, Map<Bsp, HromadnaObjInfo>> prepareHromadnaInfoProVyrobu(List<Integer> doklObchIds) throws WSDaoException {
        List<PolObch> polozky = new ArrayList<>();
        for (Object o : getPolDoklBL().readTO(WSFilters.in("doklObch.id", doklObchIds))) {
            polozky.add((PolObch) o);
        }
        // readSklady returns a List, so this calls the summing overload, not the one taking
        // ArrayList.
        return prepareHromadnaInfo(polozky, readSklady());
    }

    private static void pridej(HromadnaObjInfo info, PolObch pol) {
        // Source items are kept so later steps can skip them when counting already ordered
        // quantities and can mark them as ordered. The quantity shown is reset to the running
        // total.
        info.getZdrojPol().add(pol);
        info.setMjObjednat(WSMath.roundFraction(info.getMjObjednat() + zbyva(pol)));
        info.setMnozstvi(info.getMjObjednat());
    }

    private static double zbyva(PolObch pol) {
        // Remainder still to realise, clamped at zero: 10 with 4 realised gives 6; 3 with 5
        // realised gives 0.
        return pol.getMnozMjSkl().subtract(pol.getMnozMjReal()).max(BigDecimal.ZERO).doubleValue();
    }

    /**
     * Doplni podkladum stav skladu, rezervace a uz objednane mnozstvi (otevrene polozky evidence)
     * a objednavane mnozstvi snizi o volny stav skladu a objednane mnozstvi, nejvyse na nulu.
     *
     * @param polObchBL business logika polozek, pres kterou se ctou skladove karty
     * @param vcetneMinima objedna se navic skladove minimum
     */
    public void zohlednitRezervace(PolObchBLImpl polObchBL, Map<Cenik, Map<Bsp, HromadnaObjInfo>> mj, boolean vcetneMinima) throws WSDaoException {
        for (Map<Bsp, HromadnaObjInfo> mjCenik : mj.values()) {
            for (HromadnaObjInfo info : mjCenik.values()) {
                SkladKarta karta = findKarta(polObchBL, info);
                double stav = karta != null ? karta.getStavMJ().doubleValue() : 0;
                double rezervovano = karta != null ? karta.getPozadavkyMJ().doubleValue() : 0;
                double objednano = 0;
                // Counts remainders of other items with the same price-list entry and warehouse.
                // The record's own items are skipped, so they are not subtracted from themselves.
                for (Object o : getPolDoklBL().readTO(WSFilters.and(WSFilters.eq("cenik", info.getCenik()),
                        WSFilters.eq("sklad", info.getSklad())))) {
                    if (!info.getZdrojPol().contains(o)) {
                        objednano += zbyva((PolObch) o);
                    }
                }
                double minimum = vcetneMinima && karta != null ? karta.getMinMJ().doubleValue() : 0;
                info.setMnozstviSkl(stav);
                info.setMjRezervovano(rezervovano);
                info.setMjObjednano(WSMath.roundFraction(objednano));
                // Free stock is stock minus reservations, never below zero. Example: to order 6,
                // minimum 2, stock 5, reserved 3, ordered 1 gives 6 + 2 − 2 − 1 = 5; a negative
                // result becomes 0.
                info.setMnozstvi(Math.max(0, WSMath.roundFraction(info.getMjObjednat() + minimum
                        - Math.max(0, stav - rezervovano) - objednano)));
            }
        }
    }

    private SkladKarta findKarta(WSValueObjectBL<?> bl, HromadnaObjInfo info) throws WSDaoException {
        // Without a period for today, the period condition is dropped (andSkipNulls), so a card of
        // any period can match; the first card read is used.
        UcetniObdobi uo = ((UcetniObdobiBLImpl) bl.getVoBL(FORM_UCETNI_OBDOBI)).findUcetniObdobiKDatu(WSCalendarUtil.getActualCalendar());
        List<?> karty = bl.getVoBL(FORM_SKLAD_KARTA).readTO(WSFilters.andSkipNulls(WSFilters.eq("cenik", info.getCenik()),
                WSFilters.eq("sklad", info.getSklad()), uo != null ? WSFilters.eq("ucetObdobi", uo) : null));
        return karty.isEmpty() ? null : (SkladKarta) karty.get(0);
    }

    /**
     * @return skladove minimum zbozi podkladu; nula bez skladove karty
     */
    public BigDecimal getSklMinimum(HromadnaObjInfo info) throws WSDaoException {
        SkladKarta karta = findKarta(this, info);
        return karta != null ? karta.getMinMJ() : BigDecimal.ZERO;
    }

    /**
     * @return radky zbozi podkladu: zbozi bez sad a kompletu je jeden radek, podklad sam
     */
    public List<HromadnaObjInfo> getZboziMj(HromadnaObjInfo info) {
        // singletonList gives a one-element list that cannot be changed.
        return Collections.singletonList(info);
    }

    /**
     * Ulozi nove doklady (s kodem z jejich rady) a jejich polozky a zdrojove polozky oznaci jako
     * objednane, vse v jedne transakci.
     */
    public void createVoAndParujDoklObchMulti(Map<DoklObch, ParovaniInfo> doklady) throws WSBusinessException {
        doBusinessTask(() -> {
            PolDoklBLImpl<PolDokl> polBL = getPolDoklBL();
            WSValueObjectBLImpl<PolDokl>.VoAccessor p = polBL.new VoAccessor();
            for (Map.Entry<DoklObch, ParovaniInfo> e : doklady.entrySet()) {
                DoklObch dokl = e.getKey();
                // The code is assigned from the document's series before the document is saved,
                // and the document is saved before its items point to it.
                new VoAccessor().setValue(dokl, "kod", pridelKod(dokl.getRada()));
                update(dokl);
                for (Map.Entry<PolObch, List<PolObch>> pol : e.getValue().getPolozky().entrySet()) {
                    p.setValue(pol.getKey(), "doklObch", dokl);
                    polBL.update(pol.getKey());
                    for (PolObch zdroj : pol.getValue()) {
                        @SuppressWarnings("unchecked")
                        PolDoklBLImpl<PolDokl> zdrojBL = (PolDoklBLImpl<PolDokl>) getVoBL(PolDoklBLImpl.getPolDoklFormId(zdroj.getModul()));
                        zdrojBL.new VoAccessor().setValue(zdroj, "objednatK", OBJEDNANO);
                        zdrojBL.update(zdroj);
                    }
                }
            }
            return null;
        });
    }

    /**
     * Prepocita realizaci polozek evidence: stav kazde skladove karty se vyhradi polozkam podle
     * data vystaveni dokladu a poradi polozky, kazde nejvyse jeji mnozstvi; karta si poznamena
     * vyhrazene mnozstvi jako pozadavky.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void updateRefreshRealizovano() throws WSBusinessException {
        doBusinessTask(() -> {
            PolDoklBLImpl<PolDokl> polBL = getPolDoklBL();
            WSValueObjectBLImpl<PolDokl>.VoAccessor p = polBL.new VoAccessor();
            List<PolObch> polozky = new ArrayList<>();
            // Only items of this evidence's module are read. prepareHromadnaInfo then keeps those
            // with a price-list entry and a warehouse among the company's warehouses.
            for (PolDokl pol : polBL.readTO(WSFilters.eq("modul", getModulKey()))) {
                polozky.add((PolObch) pol);
            }
            for (Map<Bsp, HromadnaObjInfo> mjCenik : prepareHromadnaInfo(polozky, readSklady()).values()) {
                for (HromadnaObjInfo info : mjCenik.values()) {
                    SkladKarta karta = findKarta(this, info);
                    // Negative stock counts as none, so then every item gets a realised quantity
                    // of 0.
                    BigDecimal volne = karta != null ? karta.getStavMJ().max(BigDecimal.ZERO) : BigDecimal.ZERO;
                    BigDecimal vyhrazeno = BigDecimal.ZERO;
                    // Earlier documents go first and those without an issue date go last; ties are
                    // broken by item order number.
                    info.getZdrojPol().sort(Comparator.comparing((PolObch pol) -> pol.getDoklObch().getDatVyst(),
                            Comparator.nullsLast(Comparator.naturalOrder())).thenComparingInt(PolObch::getCisRad));
                    for (PolObch pol : info.getZdrojPol()) {
                        // Each item takes its whole stock quantity or what is left: stock 7 with
                        // items 5 and 4 gives 5, then 2, with 7 reserved in all. The whole
                        // quantity is used, so an earlier realised value is replaced, not added
                        // to.
                        BigDecimal real = pol.getMnozMjSkl().min(volne.subtract(vyhrazeno)).max(BigDecimal.ZERO);
                        vyhrazeno = vyhrazeno.add(real);
                        p.setValue(pol, "mnozMjReal", real);
                        polBL.update(pol);
                    }
                    if (karta != null) {
                        // Card demand becomes the total reserved. Items without a card each get 0,
                        // and no card is written.
                        karta.setPozadavkyMJ(vyhrazeno);
                        ((WSValueObjectBLImpl) getVoBL(FORM_SKLAD_KARTA)).update(karta);
                    }
                }
            }
            return null;
        });
    }
}

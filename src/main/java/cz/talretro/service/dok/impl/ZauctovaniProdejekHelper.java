/*
 * Posts the sales receipts of one day, either for one receipt type or for all types. The cash part
 * of every receipt goes into a single cash receipt document paired with the receipts. Each other
 * payment form with a non-zero amount gets one receivable, and its amounts are deducted from the
 * receipts' remaining balances. Data flows from findProdejky through findFormyUhradyProProdejky
 * and findProdejkySUhradama into calculateCastky, which fills the two amount maps that
 * zauctujProdejky consumes. zauctujProdejky also takes the earlier documents from
 * findZauctovaniProdejek and cancels them first. Every posting document is tied to its receipts by
 * a VAZBA link carrying an amount, and those links are how earlier postings are found and undone.
 */
package cz.talretro.service.dok.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.parovani.ParovaniUhradHelper;
import cz.talretro.service.dok.impl.parovani.ParovaniUhradParams;
import cz.talretro.service.dok.impl.parovani.ZbytekParovani;
import cz.talretro.service.importer.actions.ParovaniUhradXmlHelper;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.service.util.DphCalculatorUtil;
import cz.talretro.util.WSMath;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.DoklInt;
import cz.talretro.vo.dok.Doklad;
import cz.talretro.vo.dok.DokladAbstract;
import cz.talretro.vo.dok.FormaUhrady;
import cz.talretro.vo.dok.FormaUhradyCis;
import cz.talretro.vo.dok.Rada;
import cz.talretro.vo.dok.TypDokl;
import cz.talretro.vo.dok.VazbaDokl;

/**
 * Zauctovani prodejek jednoho dne a typu (kasy): hotovost vsech prodejek jednim pokladnim
 * prijmem sparovanym s prodejkami, ostatni formy uhrady (karta, stravenky, ...) jednou
 * pohledavkou za kazdou formu; pohledavka prodejky uhradi. Doklady zauctovani maji s prodejkami
 * vazbu {@link #VAZBA}; nove zauctovani dne nahradi predchozi.
 */
public class ZauctovaniProdejekHelper {

    /**
     * Link type written by vazba and searched by findZauctovaniProdejek and zrus. The receipt is
     * always side A of the link and the posting document side B.
     */
    public static final String VAZBA = "typVazbyDokl.zauctovaniProdejek";
    private static final String HOTOVE = "formaUhr.hotove";
    /**
     * Form ids passed to getVoBL to reach the business layer of each document kind.
     */
    private static final int FORM_PRODEJKA = 8013;
    private static final int FORM_TYP_PRODEJKY = 8015;
    private static final int FORM_FORMA_UHRADY = 8017;
    private static final int FORM_POHLEDAVKA = 8102;
    private static final int FORM_POKLADNA = 14002;
    private static final int FORM_VAZBA_DOKL = 30003;

    private final DoklFakBLImpl bl;

    public ZauctovaniProdejekHelper(DoklFakBLImpl bl) {
        this.bl = bl;
    }

    /**
     * @param vsechnyTypy zauctovani prodejek vsech typu dne; jinak jen typu {@code typProd}
     * @return doklady (pokladni prijmy a pohledavky) predchozich zauctovani prodejek dne
     */
    public List<Doklad> findZauctovaniProdejek(Calendar datum, TypDokl typProd, boolean vsechnyTypy) throws WSDaoException {
        List<Doklad> result = new ArrayList<>();
        // For each receipt of the day, its VAZBA links with the receipt on side A point to the
        // posting documents. A side-B module of POK selects the cash form, and any other module
        // selects the receivable form.
        VazbaDoklBLImpl vazby = (VazbaDoklBLImpl) bl.getVoBL(FORM_VAZBA_DOKL);
        for (DoklFak prodejka : findProdejky(datum, vsechnyTypy ? null : typProd)) {
            for (VazbaDokl v : vazby.readTO(WSFilters.and(WSFilters.eq("typVazbyDoklK", VAZBA), VazbaDoklBLImpl.stranaVazby(prodejka, "A")))) {
                DokladAbstract d = ((DokladBLImpl<?>) bl.getVoBL("POK".equals(v.getModulB()) ? FORM_POKLADNA : FORM_POHLEDAVKA)).findByPk(v.getIdDoklB());
                // Several receipts share one cash receipt or receivable, so each document is added
                // only once. A link whose document is no longer found returns null and is skipped.
                if (d != null && !result.contains(d)) {
                    result.add(d);
                }
            }
        }
        return result;
    }

    /**
     * @param typProd typ prodejky; {@code null} = vsech typu
     * @return nestornovane prodejky vystavene v den
     */
    public List<DoklFak> findProdejky(Calendar datum, TypDokl typProd) throws WSDaoException {
        // The day spans 00:00:00.000 to 23:59:59.999 of the given date. The input Calendar is
        // cloned, so the caller's value keeps its time.
        Calendar od = (Calendar) datum.clone();
        od.set(Calendar.HOUR_OF_DAY, 0);
        od.set(Calendar.MINUTE, 0);
        od.set(Calendar.SECOND, 0);
        od.set(Calendar.MILLISECOND, 0);
        Calendar dokdy = (Calendar) od.clone();
        // Adding one day and then subtracting one millisecond gives the last instant of the same
        // day, which the le filter includes.
        dokdy.add(Calendar.DAY_OF_MONTH, 1);
        dokdy.add(Calendar.MILLISECOND, -1);
        List<DoklFak> result = new ArrayList<>();
        // Without a receipt type, receipts of every type read from form 8015 are included. Only
        // receipts with storno false are returned.
        for (DokladAbstract d : ((DokladBLImpl<?>) bl.getVoBL(FORM_PRODEJKA)).readTO(WSFilters.andSkipNulls(
                typProd != null ? WSFilters.eq("typDokl", typProd) : WSFilters.in("typDokl", bl.getVoBL(FORM_TYP_PRODEJKY).readAll()),
                WSFilters.eq("storno", false),
                WSFilters.ge("datVyst", od), WSFilters.le("datVyst", dokdy)))) {
            result.add((DoklFak) d);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public List<FormaUhrady> findFormyUhradyProProdejky(List<DoklFak> prodejky) throws WSDaoException {
        // An empty receipt list gives an empty result without a query, so no in filter is built
        // with zero values.
        return prodejky.isEmpty() ? new ArrayList<>()
                : ((WSValueObjectBL<FormaUhrady>) bl.getVoBL(FORM_FORMA_UHRADY)).readTO(WSFilters.in("doklFak", prodejky));
    }

    /**
     * @return kazda prodejka s formami uhrady, kterymi se platila (prazdny seznam = vse hotove)
     */
    public Map<DoklFak, List<FormaUhrady>> findProdejkySUhradama(List<DoklFak> prodejky, List<FormaUhrady> fus) {
        // Every receipt gets an entry, including one with no payment lines, and an empty list
        // counts as all cash for hotove. Lines are matched to receipts with equalsIgnoreVersion,
        // so the cost is receipts times lines.
        Map<DoklFak, List<FormaUhrady>> result = new LinkedHashMap<>();
        for (DoklFak p : prodejky) {
            List<FormaUhrady> formy = new ArrayList<>();
            for (FormaUhrady fu : fus) {
                if (fu.getDoklFak().equalsIgnoreVersion(p)) {
                    formy.add(fu);
                }
            }
            result.put(p, formy);
        }
        return result;
    }

    /**
     * @return jine nez hotovostni formy uhrady prodejek, pro ktere je treba typ pohledavky
     */
    public Map<FormaUhradyCis, TypDokl> findPotrebneFormyUhrady(List<DoklFak> prodejky, List<FormaUhrady> fus, TypDokl typProd) {
        // Keys are the non-cash forms with a non-zero line amount, each with a null value for the
        // receivable type. zauctujProdejky later looks that type up per form in
        // formyCisTypyPohledavek. The LinkedHashMap keeps first-seen order and collapses repeated
        // forms into one key.
        Map<FormaUhradyCis, TypDokl> result = new LinkedHashMap<>();
        for (FormaUhrady fu : fus) {
            if (!jeHotove(fu) && fu.getCastka() != 0) {
                result.put(fu.getFormaUhradyCis(), null);
            }
        }
        return result;
    }

    /**
     * @return nektera prodejka se platila (zcasti) hotove
     */
    public boolean isRequirePokladna(List<FormaUhrady> fus, Map<DoklFak, List<FormaUhrady>> prodejkySUhradama) {
        // Returns true at the first receipt whose cash part from hotove is non-zero, so an empty
        // map gives false.
        for (Map.Entry<DoklFak, List<FormaUhrady>> e : prodejkySUhradama.entrySet()) {
            if (hotove(e.getKey(), e.getValue()) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rozdeli castky prodejek: hotovost (domaci mena) po prodejkach a ostatni formy po formach a
     * prodejkach.
     */
    public void calculateCastky(Map<DoklFak, List<FormaUhrady>> prodejkySUhradama, Map<DoklFak, Double> castkyHotTuz,
            Map<FormaUhradyCis, Map<DoklFak, Double>> castkyPhl) {
        // Both output maps are filled in place. Non-cash amounts are grouped by form and then by
        // receipt, and merge adds up repeated lines: two card lines of 100 and 50 on one receipt
        // give 150. Every receipt gets a cash entry, even one of 0.
        for (Map.Entry<DoklFak, List<FormaUhrady>> e : prodejkySUhradama.entrySet()) {
            for (FormaUhrady fu : e.getValue()) {
                if (!jeHotove(fu) && fu.getCastka() != 0) {
                    castkyPhl.computeIfAbsent(fu.getFormaUhradyCis(), k -> new LinkedHashMap<>())
                            .merge(e.getKey(), fu.getCastka(), Double::sum);
                }
            }
            castkyHotTuz.put(e.getKey(), hotove(e.getKey(), e.getValue()));
        }
    }

    public boolean isRequireRada(Map<DoklFak, Double> castkyHotTuz, boolean nulovaPok) {
        // A number series is needed only when a cash receipt will be created: either nulovaPok
        // forces it, or some receipt has a non-zero cash part.
        return nulovaPok || castkyHotTuz.values().stream().anyMatch(c -> c != 0);
    }

    /**
     * Zrusi predchozi zauctovani a vytvori pokladni prijem hotovosti a pohledavky ostatnich forem.
     *
     * @param nulovaPok pokladni prijem vytvorit i bez hotovosti
     * @return vytvorene doklady a jejich formulare
     */
    public Map<Doklad, Integer> zauctujProdejky(Map<DoklFak, Double> castkyHotTuz, Map<FormaUhradyCis, Map<DoklFak, Double>> castkyPhl,
            Calendar datum, TypDokl typProd, Bsp bspPok, TypDokl typPok, List<Doklad> oldZauc, Rada rada,
            Map<FormaUhradyCis, TypDokl> formyCisTypyPohledavek, boolean nulovaPok) throws WSBusinessException {
        // Everything runs in one doBusinessTask. The old posting is cancelled first, so the
        // receipts' balances and links are restored before the new documents write theirs.
        return bl.doBusinessTask(() -> {
            zrus(oldZauc);
            Map<Doklad, Integer> result = new LinkedHashMap<>();
            // The cash total is the rounded sum of the per-receipt cash amounts; for example,
            // 120.50 plus 79.50 gives 200.00.
            double hotove = DphCalculatorUtil.round(castkyHotTuz.values().stream().mapToDouble(Double::doubleValue).sum());
            if (hotove != 0 || nulovaPok) {
                DoklIntBLImpl pokBL = (DoklIntBLImpl) bl.getVoBL(FORM_POKLADNA);
                DoklInt pok = pokBL.newVoInstance();
                WSValueObjectBLImpl<DoklInt>.VoAccessor d = pokBL.new VoAccessor();
                d.setValue(pok, "modul", "POK");
                d.setValue(pok, "typDokl", typPok);
                d.setValue(pok, "typPohybuK", "typPohybu.prijem");
                d.setValue(pok, "bsp", bspPok);
                d.setValue(pok, "datVyst", datum);
                d.setValue(pok, "sumCelkem", hotove);
                // The code is assigned from the given series before the first update saves the
                // cash receipt.
                d.setValue(pok, "kod", pokBL.pridelKod(rada));
                pokBL.update(pok);
                for (Map.Entry<DoklFak, Double> e : castkyHotTuz.entrySet()) {
                    // Only receipts with more than half a cent of cash are paired with the cash
                    // receipt. Zero or negative cash amounts skip pairing, but every receipt still
                    // gets a link carrying its amount.
                    if (e.getValue() > 0.005) {
                        new ParovaniUhradXmlHelper.Sparovani(pokBL, new ParovaniUhradParams(new ParovaniUhradParams.ParDoklFak(
                                e.getKey(), false), pok, WSMath.bd(e.getValue()), ZbytekParovani.castecnaUhradaNeboIgnorovat)).go();
                    }
                    vazba(e.getKey(), pok, e.getValue());
                }
                // The map value is the form id of the created document, 14002 for the cash receipt
                // and 8102 for receivables.
                result.put(pok, FORM_POKLADNA);
            }
            DoklFakBLImpl phlBL = (DoklFakBLImpl) bl.getVoBL(FORM_POHLEDAVKA);
            for (Map.Entry<FormaUhradyCis, Map<DoklFak, Double>> e : castkyPhl.entrySet()) {
                // The receivable type is looked up by payment form. It must have a receipt number
                // series, otherwise a business error ends the whole task.
                TypDokl typ = formyCisTypyPohledavek.get(e.getKey());
                double castka = DphCalculatorUtil.round(e.getValue().values().stream().mapToDouble(Double::doubleValue).sum());
                if (typ.getRadaPrijem() == null) {
                    throw new WSBusinessException(bl.getMessage("typDoklBezRady", "Typ dokladu %p nemá dokladovou řadu.", typ.getKod()));
                }
                DoklFak phl = phlBL.newVoInstance();
                WSValueObjectBLImpl<DoklFak>.VoAccessor d = phlBL.new VoAccessor();
                d.setValue(phl, "modul", "PHL");
                d.setValue(phl, "typDokl", typ);
                d.setValue(phl, "typPohybuK", "typPohybu.prijem");
                d.setValue(phl, "datVyst", datum);
                d.setValue(phl, "sumCelkem", castka);
                // The receivable starts with its whole total still to pay, because juhSum is set
                // equal to sumCelkem.
                d.setValue(phl, "juhSum", castka);
                d.setValue(phl, "kod", phlBL.pridelKod(typ.getRadaPrijem()));
                phlBL.update(phl);
                for (Map.Entry<DoklFak, Double> p : e.getValue().entrySet()) {
                    // Each receipt's remaining balance drops by the share paid by this form; 300
                    // remaining minus 120 by card leaves 180. setZbyvaUhradit then sets the
                    // payment state from the new value.
                    ParovaniUhradHelper.setZbyvaUhradit(bl, p.getKey(),
                            DphCalculatorUtil.round(ParovaniUhradHelper.getZbyvaUhradit(p.getKey()) - p.getValue()));
                    vazba(p.getKey(), phl, p.getValue());
                }
                result.put(phl, FORM_POHLEDAVKA);
            }
            return result;
        });
    }

    /**
     * Undoes earlier postings. Cash receipts are unpaired first, and receivables add their linked
     * amounts back to each receipt's remaining balance. The links and then the document itself are
     * deleted.
     */
    private void zrus(List<Doklad> oldZauc) throws WSBusinessException {
        VazbaDoklBLImpl vazby = (VazbaDoklBLImpl) bl.getVoBL(FORM_VAZBA_DOKL);
        DokladBLImpl fakBL = (DokladBLImpl) bl.getVoBL(FORM_PRODEJKA);
        for (Doklad d : oldZauc) {
            DokladBLImpl dBL = (DokladBLImpl) bl.getVoBL(d instanceof DoklInt ? FORM_POKLADNA : FORM_POHLEDAVKA);
            if (d instanceof DoklInt) {
                new ParovaniUhradXmlHelper.Odparovani(dBL, (DoklInt) d, null).go();
            }
            for (VazbaDokl v : vazby.readTO(WSFilters.and(WSFilters.eq("typVazbyDoklK", VAZBA), VazbaDoklBLImpl.stranaVazby(d, "B")))) {
                DoklFak prodejka = (DoklFak) fakBL.findByPk(v.getIdDoklA());
                // Only receivables restore the balance here. For cash receipts, the unpairing call
                // at the start of the loop is this method's only balance change, while both kinds
                // still lose their links.
                if (prodejka != null && !(d instanceof DoklInt)) {
                    ParovaniUhradHelper.setZbyvaUhradit(bl, prodejka,
                            DphCalculatorUtil.round(ParovaniUhradHelper.getZbyvaUhradit(prodejka) + v.getCastka()));
                }
                vazby.delete(v.getId());
            }
            // The document is deleted only after all of its links have been removed.
            dBL.delete(d.getId());
        }
    }

    /**
     * Writes one VAZBA link with the receipt on side A and the posting document on side B. It
     * stores the amount that zrus adds back to the receipt when a receivable is cancelled.
     */
    private void vazba(DoklFak prodejka, Doklad doklad, double castka) throws WSBusinessException {
        VazbaDoklBLImpl vazby = (VazbaDoklBLImpl) bl.getVoBL(FORM_VAZBA_DOKL);
        VazbaDokl v = vazby.newVoInstance();
        WSValueObjectBLImpl<VazbaDokl>.VoAccessor a = vazby.new VoAccessor();
        a.setValue(v, "typVazbyDoklK", VAZBA);
        a.setValue(v, "modulA", prodejka.getModul());
        a.setValue(v, "idDoklA", prodejka.getId());
        a.setValue(v, "modulB", doklad.getModul());
        a.setValue(v, "idDoklB", doklad.getId());
        a.setValue(v, "castka", castka);
        vazby.update(v);
    }

    /**
     * A payment line with no form counts as cash, as does one whose form code is formaUhr.hotove.
     */
    private static boolean jeHotove(FormaUhrady fu) {
        return fu.getFormaUhradyCis() == null || HOTOVE.equals(fu.getFormaUhradyCis().getFormaUhrK());
    }

    /**
     * @return cast prodejky placena hotove v domaci mene (celkem bez ostatnich forem)
     */
    private static double hotove(DoklFak prodejka, List<FormaUhrady> formy) {
        double jine = 0;
        for (FormaUhrady fu : formy) {
            if (!jeHotove(fu)) {
                jine += fu.getCastka();
            }
        }
        // A receipt with a non-zero foreign total uses that total and its rate per unit; otherwise
        // sumCelkem is used with rate 1. Non-cash lines are subtracted before conversion. A total
        // of 500 with 200 by card gives 300, and a foreign total of 20 with 5 by card at rate 25
        // gives 375.
        double kurz = prodejka.getSumCelkemMen() != 0 ? prodejka.getKurzZaJednotku() : 1;
        double celkem = prodejka.getSumCelkemMen() != 0 ? prodejka.getSumCelkemMen() : prodejka.getSumCelkem();
        return DphCalculatorUtil.round((celkem - jine) * kurz);
    }
}

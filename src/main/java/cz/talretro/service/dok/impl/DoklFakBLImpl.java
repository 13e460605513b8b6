package cz.talretro.service.dok.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.dok.impl.parovani.PolozkaOdpoctu;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.service.util.DphCalculatorUtil;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.DoklInt;
import cz.talretro.vo.dok.DokladAbstract;
import cz.talretro.vo.dok.PolDokl;
import cz.talretro.vo.dok.PolFak;
import cz.talretro.vo.dok.VazbaDokl;
import cz.talretro.vo.ucto.Mena;

import org.hibernate.engine.spi.EntityEntry;
import org.hibernate.engine.spi.SessionImplementor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Business logika fakturacnich dokladu (faktury vydane a prijate, pohledavky, zavazky,
 * prodejky a dalsi doklady modulu podle formulare).
 */
public class DoklFakBLImpl extends DokladBLImpl<DoklFak> {

    private static final Logger LOG = LoggerFactory.getLogger(DoklFakBLImpl.class);

    /** Kalkulatory DPH neulozenych dokladu, ze kterych vzniknou polozky po ulozeni dokladu. */
    private final Map<DoklFak, DphCalculatorUtil> neulozeneSumy = new IdentityHashMap<>();

    private static final String FAV = "FAV";
    private static final String ZALOHA = "typDokladu.zalohFaktura";
    private static final String ZDD = "typDokladu.zdd";
    private static final String ODPOCET_ZALOHY = "typVazbyDokl.odpocetZALOHY";
    private static final int FORM_VAZBA_DOKL = 30003;
    /** Formular fakturacnich dokladu vsech modulu. */
    private static final int FORM_DOKL_FAK = 30054;
    /** Formular internich dokladu vsech modulu. */
    private static final int FORM_DOKL_INT = 30005;

    public DoklFakBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    @Override
    public DoklFak findByPk(int id) throws WSDaoException {
        return super.findByPk(id);
    }

    /**
     * Novemu neuhrazenemu dokladu bez castky k uhrade zbyva uhradit cela castka (jako u
     * {@link #refreshAllSumy}), krome ZDD, ktery uhrazuje zaloha. Novy doklad bez smeru pohybu
     * ma smer sveho modulu: vydane faktury, prodejky a pohledavky prijem, ostatni vydej; neucetni
     * novy doklad prevezme priznak ucetni ze sveho typu dokladu. Ulozeny doklad s polozkami ma
     * celkove castky jako soucet polozek; po zmene celkove castky mu zbyva uhradit nova castka bez
     * toho, co uz bylo uhrazeno.
     */
    @Override
    public void update(DoklFak doklad) throws WSBusinessException {
        VoAccessor d = new VoAccessor();
        // The loaded state holds the values as read from the database, before changes made in this
        // session. A document not in the session has no entry and gets no recomputation of the
        // remaining amount.
        EntityEntry ulozeny = ((SessionImplementor) session()).getPersistenceContext().getEntry(doklad);
        // Order: sumCelkem, juhSum, sumCelkemMen, juhSumMen.
        Double[] puvodni = ulozeny == null || ulozeny.getLoadedState() == null ? null : new Double[] {
                (Double) ulozeny.getLoadedValue("sumCelkem"), (Double) ulozeny.getLoadedValue("juhSum"),
                (Double) ulozeny.getLoadedValue("sumCelkemMen"), (Double) ulozeny.getLoadedValue("juhSumMen")};
        if (!doklad.isPersistent() && doklad.getTypPohybuK() == null) {
            d.setValue(doklad, "typPohybuK", List.of(FAV, "PRO", "PHL").contains(doklad.getModul()) ? PRIJEM : "typPohybu.vydej");
        }
        // Only a non-accounting new document is changed, and it takes the flag from its document
        // type.
        if (!doklad.isPersistent() && !doklad.isUcetni() && doklad.getTypDokl() != null) {
            d.setValue(doklad, "ucetni", doklad.getTypDokl().isUcetni());
        }
        if (doklad.isPersistent()) {
            // The count distinguishes a document without items, whose sums would be null, from one
            // whose items sum to zero.
            Object[] sumy = session().createQuery("select count(p), sum(p.sumCelkem), sum(p.sumCelkemMen) from "
                    + PolFak.class.getName() + " p where p.doklFak.id = :id", Object[].class).setParameter("id", doklad.getId())
                    .getSingleResult();
            // A document without items keeps the totals it was given.
            if ((Long) sumy[0] > 0) {
                d.setValue(doklad, "sumCelkem", DphCalculatorUtil.round((Double) sumy[1]));
                d.setValue(doklad, "sumCelkemMen", DphCalculatorUtil.round((Double) sumy[2]));
            }
        }
        // The already-paid part is kept when the total changes. With total 1000 and 400 remaining
        // (600 paid), a new total of 1200 leaves 600 to pay. The foreign pair is recalculated the
        // same way.
        if (puvodni != null && !jeZdd(doklad) && doklad.getSumCelkem() != puvodni[0]) {
            d.setValue(doklad, "juhSum", DphCalculatorUtil.round(doklad.getSumCelkem() - (puvodni[0] - puvodni[1])));
            d.setValue(doklad, "juhSumMen", DphCalculatorUtil.round(doklad.getSumCelkemMen() - (puvodni[2] - puvodni[3])));
        }
        // This applies only to a new document with no payment state and nothing remaining yet, so
        // it never overrides amounts the caller set.
        if (!doklad.isPersistent() && doklad.getStavUhrK() == null && doklad.getJuhSum() == 0 && doklad.getJuhSumMen() == 0
                && !jeZdd(doklad)) {
            d.setValue(doklad, "juhSum", doklad.getSumCelkem());
            d.setValue(doklad, "juhSumMen", doklad.getSumCelkemMen());
        }
        // This runs last, so all derived values above are saved with the document.
        super.update(doklad);
    }

    private static boolean jeZdd(DoklFak doklad) {
        return doklad.getTypDokl() != null && ZDD.equals(doklad.getTypDokl().getTypDoklK());
    }

    /**
     * Filtr faktur, ktere lze rucne sparovat s uhradou: neuhrazene a nestornovane faktury v mene
     * uhrady, ktere uhrada jeste neuhrazuje.
     *
     * @param filtrovatPodleFirmy jen faktury firmy uhrady
     */
    public WSFilter createParovaniUhradyRucneFilter(DoklInt uhrada, boolean filtrovatPodleFirmy) {
        List<WSFilter> filters = new ArrayList<>();
        // Fully paid invoices are excluded. Null entries below are dropped by andSkipNulls.
        filters.add(new WSFilters.NotFilter(WSFilters.eq("juhSum", 0d)));
        filters.add(WSFilters.eq("storno", false));
        // A payment without currency adds no currency condition.
        filters.add(uhrada.getMena() != null ? WSFilters.eq("mena", uhrada.getMena()) : null);
        filters.add(filtrovatPodleFirmy && uhrada.getFirma() != null ? WSFilters.eq("firma", uhrada.getFirma()) : null);
        List<Integer> uhrazene = new ArrayList<>();
        for (DoklFak fak : uhrada.getUhrazeneDoklFak()) {
            uhrazene.add(fak.getId());
        }
        // The NOT IN condition is added only when the payment already pays some invoice.
        filters.add(uhrazene.isEmpty() ? null : new WSFilters.NotFilter(WSFilters.in("id", uhrazene)));
        return WSFilters.andSkipNulls(filters.toArray(new WSFilter[0]));
    }

    /**
     * @return faktura jeste nebyla uhrazena ani zcasti: zbyva uhradit cela castka (krome ZDD) a zadny
     *         doklad ji neuhrazuje
     */
    public boolean isDokladBezUhrad(DoklFak faktura) throws WSDaoException {
        // The amounts are compared exactly. A ZDD skips this check, because its remaining amount
        // is settled by the advance.
        if (faktura.getJuhSum() != faktura.getSumCelkem() && !jeZdd(faktura)) {
            return false;
        }
        // The invoice counts as unpaid only if no internal document lists it among paid invoices.
        return getVoBL(FORM_DOKL_INT).readRowCount(WSFilters.inElements("uhrazeneDoklFak", faktura)) == 0;
    }

    /**
     * @return business logika vazeb mezi doklady
     */
    public VazbaDoklBLImpl getVazbyDoklBL() {
        return (VazbaDoklBLImpl) getVoBL(FORM_VAZBA_DOKL);
    }

    /**
     * Doklady, ktere lze odecist z faktury: zalohove faktury a zalohove danove doklady modulu
     * faktury od stejne firmy ve stejne mene, ktere nejsou stornovane a z jejichz zaplacene castky
     * jeste neco zbyva odecist.
     *
     * @param vcetneZaloh i zalohove faktury
     * @param vcetneZdd i zalohove danove doklady
     */
    public List<DoklFak> listDokladyVhodneProOdpocetZalohyOrZdd(DoklFak faktura, boolean vcetneZaloh, boolean vcetneZdd)
            throws WSDaoException {
        List<String> druhy = new ArrayList<>();
        if (vcetneZaloh) {
            druhy.add(ZALOHA);
        }
        if (vcetneZdd) {
            druhy.add(ZDD);
        }
        // Without a requested kind or a firm, no candidates are returned.
        if (druhy.isEmpty() || faktura.getFirma() == null) {
            return new ArrayList<>();
        }
        List<DoklFak> result = new ArrayList<>();
        VazbaDoklBLImpl vazbyBL = getVazbyDoklBL();
        // A null currency matches only documents without a currency, so domestic and foreign
        // documents never mix.
        List<DokladAbstract> kandidati = ((DokladBLImpl) getVoBL(FORM_DOKL_FAK)).readTO(WSFilters.andSkipNulls(
                WSFilters.eq("modul", faktura.getModul()), WSFilters.eq("firma", faktura.getFirma()),
                faktura.getMena() != null ? WSFilters.eq("mena", faktura.getMena()) : WSFilters.isNull("mena"),
                WSFilters.eq("storno", false), WSFilters.in("typDokl.typDoklK", druhy)));
        for (DokladAbstract d : kandidati) {
            DoklFak zaloha = (DoklFak) d;
            // The invoice itself is never offered for deduction.
            if (zaloha.getId() == faktura.getId()) {
                continue;
            }
            // The foreign currency is used when the foreign total is nonzero. A total of 1000 with
            // 250 remaining gives 750 paid.
            double zaplaceno = zaloha.getSumCelkemMen() != 0 ? zaloha.getSumCelkemMen() - zaloha.getJuhSumMen()
                    : zaloha.getSumCelkem() - zaloha.getJuhSum();
            double odecteno = 0;
            // This sums what has already been deducted through links where the advance is side A.
            for (VazbaDokl vazba : vazbyBL.readTO(WSFilters.and(WSFilters.eq("typVazbyDoklK", ODPOCET_ZALOHY),
                    VazbaDoklBLImpl.stranaVazby(zaloha, "A")))) {
                odecteno += vazba.getCastka();
            }
            // There is a half-cent tolerance: 750 paid and 749.996 deducted leaves 0.004, so the
            // advance is not offered.
            if (zaplaceno - odecteno > 0.005) {
                result.add(zaloha);
            }
        }
        return result;
    }

    /**
     * Elektronicke faktury se odesilaji z faktur vydanych, kdyz licence firmy e-fakturaci
     * povoluje.
     */
    public boolean isOdeslaniEFakturySupported() {
        return FAV.equals(getModulKey()) && getUctoProject().isEfakturaceSupported();
    }

    /**
     * Ulozi polozky odpoctu zalohy do faktury (jeji castky jsou soucet polozek) a vytvori
     * vazbu zalohy (strana A) na fakturu (strana B) s odpoctenou castkou.
     */
    public void updateDokladAndCreateVazbyOdpocet(DoklFak faktura, DoklFak zaloha, PolozkaOdpoctu[] polozky)
            throws WSBusinessException {
        // Items and the link are written in one business task, so they succeed or fail together.
        doBusinessTask(() -> {
            PolDoklBLImpl<PolDokl> polBL = (PolDoklBLImpl<PolDokl>) getVoBL(findFormId(PolFak.class.getName(), faktura.getModul(),
                    getFormInfo().getId()));
            double celkem = 0;
            double celkemMen = 0;
            String typVazby = null;
            for (PolozkaOdpoctu p : polozky) {
                polBL.update(p.getPolozka());
                celkem += p.getPolozka().getSumCelkem();
                celkemMen += p.getPolozka().getSumCelkemMen();
                // The link type comes from the last item. An empty array leaves it null and the
                // amount 0.
                typVazby = p.getTypVazbyDoklK();
            }
            VazbaDoklBLImpl vazbyBL = getVazbyDoklBL();
            VazbaDokl vazba = vazbyBL.newVoInstance();
            WSValueObjectBLImpl<VazbaDokl>.VoAccessor v = vazbyBL.new VoAccessor();
            v.setValue(vazba, "typVazbyDoklK", typVazby);
            v.setValue(vazba, "modulA", zaloha.getModul());
            v.setValue(vazba, "idDoklA", zaloha.getId());
            v.setValue(vazba, "modulB", faktura.getModul());
            v.setValue(vazba, "idDoklB", faktura.getId());
            // The stored amount is the negated item sum, in foreign currency when that is nonzero.
            // Items summing to -500 give 500.
            v.setValue(vazba, "castka", DphCalculatorUtil.round(-(celkemMen != 0 ? celkemMen : celkem)));
            vazbyBL.update(vazba);
            return null;
        });
    }

    /**
     * Vytvori vazbu zalohoveho danoveho dokladu na uhradu zaloh: castka vazby je soucet uhrad
     * zaloh, nejvys castka ZDD. Vazbu vytvori {@code task} v jedne transakci.
     *
     * @param uhrady vazby uhrady na zalohy a zalohy
     */
    public <R> R vytvorVazbuZDD(DoklFak zdd, DoklInt uhrada, Map<VazbaDokl, DoklFak> uhrady, VazbaZddTask<R> task)
            throws WSBusinessException {
        double suma = 0;
        // Only the link amounts are summed. The map values are not read here.
        for (VazbaDokl v : uhrady.keySet()) {
            suma += v.getCastka();
        }
        double celkem = zdd.getSumCelkemMen() != 0 ? zdd.getSumCelkemMen() : zdd.getSumCelkem();
        // The amount is capped at the ZDD total. Payments of 800 and 500 against a ZDD of 1000
        // give 1000.
        double castka = DphCalculatorUtil.round(Math.min(suma, celkem));
        // This is an effectively final copy for the lambda.
        double sumaUhrad = suma;
        LOG.debug("Vazba ZDD {} na uhradu {}: {}", zdd.getKod(), uhrada.getKod(), castka);
        return doBusinessTask(() -> task.vytvor(sumaUhrad, castka));
    }

    /**
     * Vytvoreni vazby ZDD.
     */
    @FunctionalInterface
    public interface VazbaZddTask<R> {

        /**
         * @param suma soucet uhrad zaloh
         * @param castka castka vazby
         */
        R vytvor(double suma, double castka) throws WSBusinessException;
    }

    /**
     * Nastavi celkove castky dokladu z kalkulatoru DPH (domaci a cizi mena; neulozenemu dokladu krome ZDD i
     * castky k uhrade). Ulozenemu dokladu
     * se castky ulozi hned; neulozenemu az s polozkami po sazbach pri {@link #ulozPolozkyDph}.
     */
    public void refreshAllSumy(DoklFak doklad, DphCalculatorUtil dph) throws WSBusinessException {
        boolean cizi = getUctoProject().isCiziMena(doklad.getMena());
        VoAccessor d = new VoAccessor();
        d.setValue(doklad, "sumCelkem", dph.getMultiDphCalcProZaklMenu().getCelkCelkem());
        // A domestic document stores 0 as its foreign total. Elsewhere a zero foreign total is
        // read as "use domestic amounts".
        d.setValue(doklad, "sumCelkemMen", cizi ? dph.getMultiDphCalcProCiziMenu().getCelkCelkem() : 0d);
        if (!doklad.isPersistent() && !jeZdd(doklad)) {
            d.setValue(doklad, "juhSum", doklad.getSumCelkem());
            d.setValue(doklad, "juhSumMen", doklad.getSumCelkemMen());
        }
        if (doklad.isPersistent()) {
            // update recomputes the totals from saved items when the document has any, so the item
            // sums override the calculator.
            update(doklad);
        } else {
            // The calculator is kept by instance until ulozPolozkyDph. A later call replaces it.
            neulozeneSumy.put(doklad, dph);
        }
    }

    /**
     * Ulozi ulozenemu dokladu polozky po sazbach DPH z kalkulatoru predaneho
     * {@link #refreshAllSumy} pred ulozenim dokladu.
     */
    public void ulozPolozkyDph(DoklFak doklad) throws WSBusinessException {
        // Removing the entry makes item creation happen once. A second call, or a document never
        // passed to refreshAllSumy, does nothing.
        DphCalculatorUtil dph = neulozeneSumy.remove(doklad);
        if (dph == null) {
            return;
        }
        DphCalculatorUtil.MultiDphCalculator z = dph.getMultiDphCalcProZaklMenu();
        DphCalculatorUtil.MultiDphCalculator c = dph.getMultiDphCalcProCiziMenu();
        boolean cizi = doklad.getSumCelkemMen() != 0;
        PolDoklBLImpl<PolDokl> polBL = (PolDoklBLImpl<PolDokl>) getVoBL(findFormId(PolFak.class.getName(), doklad.getModul(), getFormInfo().getId()));
        WSValueObjectBLImpl<PolDokl>.VoAccessor p = polBL.new VoAccessor();
        // Columns: rate type, rate as a fraction, base, VAT, foreign-currency total.
        Object[][] sazby = {
                {DphCalculatorUtil.DPH_OSV, 0d, z.getOsv(), 0d, c.getOsv()},
                {DphCalculatorUtil.DPH_SNIZ, z.getDphSnizProc(), z.getZklSniz(), z.getDphSniz(), c.getCelkSniz()},
                {DphCalculatorUtil.DPH_ZAKL, z.getDphZaklProc(), z.getZklZakl(), z.getDphZakl(), c.getCelkZakl()},
                {DphCalculatorUtil.DPH_SNIZ2, z.getDphSniz2Proc(), z.getZklSniz2(), z.getDphSniz2(), c.getCelkSniz2()}};
        int cisRad = 0;
        for (Object[] s : sazby) {
            double zaklad = (Double) s[2];
            double dan = (Double) s[3];
            // Rates with zero base and zero VAT get no item, and the remaining items are numbered
            // consecutively from 1.
            if (zaklad == 0 && dan == 0) {
                continue;
            }
            PolDokl pol = polBL.newVoInstance();
            p.setValue(pol, "doklFak", doklad);
            p.setValue(pol, "modul", doklad.getModul());
            p.setValue(pol, "cisRad", ++cisRad);
            p.setValue(pol, "mnozMj", 1d);
            p.setValue(pol, "typSzbDphK", s[0]);
            p.setValue(pol, "szbDph", (Double) s[1] * 100);
            p.setValue(pol, "sumZkl", zaklad);
            p.setValue(pol, "sumDph", dan);
            p.setValue(pol, "sumCelkem", DphCalculatorUtil.round(zaklad + dan));
            p.setValue(pol, "sumCelkemMen", cizi ? (Double) s[4] : 0d);
            polBL.update(pol);
        }
    }

    /**
     * Neuhrazene nestornovane faktury v mene (pohledavky = faktury vydane, jinak prijate) se
     * splatnosti nejpozdeji {@code splatnostDo} (null = bez omezeni), bez dokladu s id
     * {@code vynechat}; plati i vedlejsi filtry evidence.
     *
     * @param ucet bankovni ucet, ze ktereho nebo na ktery se uhrady provedou
     */
    public List<DoklFak> readNeuhrazene(Bsp ucet, Mena mena, Calendar splatnostDo, boolean pohledavky,
            List<Integer> vynechat) throws WSDaoException {
        List<DoklFak> result = new ArrayList<>();
        // The evidence's secondary filters apply too. Null conditions are dropped.
        for (DokladAbstract d : readTO(WSFilters.andSkipNulls(getSecondaryFilters(),
                WSFilters.eq("modul", pohledavky ? FAV : "FAP"), WSFilters.eq("storno", false),
                WSFilters.or(WSFilters.isNull("stavUhrK"), WSFilters.eq("stavUhrK", "stavUhr.castecneUhrazeno")),
                mena != null ? WSFilters.eq("mena", mena) : null,
                splatnostDo != null ? WSFilters.le("datSplat", splatnostDo) : null))) {
            // vynechat must not be null. An empty list keeps every document.
            if (!vynechat.contains(d.getId())) {
                result.add((DoklFak) d);
            }
        }
        LOG.debug("Neuhrazene doklady k uctu {}: {}", ucet.getKod(), result.size());
        return result;
    }
}

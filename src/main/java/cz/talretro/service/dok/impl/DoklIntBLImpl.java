package cz.talretro.service.dok.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.reports.impl.WSReportImpl;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.dok.impl.parovani.ParovaniUhradHelper;
import cz.talretro.service.eban.impl.Transakce;
import cz.talretro.service.eban.impl.finbricks.FinbricksHelper;
import cz.talretro.service.nast.impl.UcetniObdobiBLImpl;
import cz.talretro.service.skl.impl.SkladKartaBLImpl;
import cz.talretro.util.PaymentRequiredException;
import cz.talretro.util.WSRunnableTask;
import cz.talretro.vo.eban.Vypis;
import cz.talretro.service.importer.actions.ZddXMLHelper;
import cz.talretro.service.util.DphCalculatorUtil;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.DoklInt;
import cz.talretro.vo.dok.DokladAbstract;
import cz.talretro.vo.dok.Rada;
import cz.talretro.vo.dok.TypDokl;
import cz.talretro.vo.nast.UcetniObdobi;
import cz.talretro.vo.w.Uzivatel;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Hibernate;

/**
 * Business logika internich dokladu: interni doklady, banka, pokladna, skladove pohyby a
 * vzajemne zapocty podle modulu formulare.
 */
public class DoklIntBLImpl extends DokladBLImpl<DoklInt> {

    private static final String MODUL_SKLAD = "SKL";

    public DoklIntBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Zauctuje doklad (po ulozeni dokladu i kazde jeho polozky); skladovemu pohybu navic prepocte
     * skladove karty ({@link #prepoctiSkladoveKarty(DokladAbstract)}).
     */
    @Override
    public void zauctuj(DokladAbstract d) throws WSBusinessException {
        super.zauctuj(d);
        prepoctiSkladoveKarty(d);
    }

    /**
     * Smaze doklad; skladovemu pohybu prepocte skladove karty.
     */
    @Override
    public void delete(int id) throws WSBusinessException {
        doBusinessTask(() -> {
            DoklInt d = findByPk(id);
            // The document is read before deletion because its module and issue date are still
            // needed after it is gone to decide which stock cards to recalculate.
            super.delete(id);
            prepoctiSkladoveKarty(d);
            return null;
        });
    }

    /**
     * Skladovy pohyb meni stavy karet obdobi, ktera konci dnem jeho vystaveni nebo pozdeji: karty
     * techto obdobi se prepoctou jako prepoctem skladu ({@link SkladKartaBLImpl#prepoctiSklad}).
     */
    private void prepoctiSkladoveKarty(DokladAbstract d) throws WSBusinessException {
        // Only documents of the SKL module that have an issue date touch the stock cards. A null
        // document, as returned for an unknown id, is skipped.
        if (d == null || !MODUL_SKLAD.equals(d.getModul()) || d.getDatVyst() == null) {
            return;
        }
        SkladKartaBLImpl kartaBL = (SkladKartaBLImpl) getVoBL(7002);
        // Every period whose platiDoData is on or after the issue date is recalculated. For
        // example, an issue date of 15 March recalculates the period ending 31 March and all later
        // ones, and earlier periods stay as they are.
        for (UcetniObdobi uo : ((UcetniObdobiBLImpl) getVoBL(1005)).readTO(WSFilters.ge("platiDoData", d.getDatVyst()))) {
            kartaBL.prepoctiSklad(uo, null);
        }
    }

    @Override
    public DoklInt findByPk(int id) throws WSDaoException {
        return super.findByPk(id);
    }

    /**
     * @return business logika bankovnich uctu, pokladen nebo skladu modulu evidence
     */
    public BspBLImpl getBspBL() {
        // A form of the evidence's module is preferred. When none exists, the form without a
        // module nearest to this form is used.
        int formId = findFormId(Bsp.class.getName(), getModulKey(), getFormInfo().getId());
        return (BspBLImpl) getVoBL(formId != -1 ? formId : findFormId(Bsp.class.getName(), null, getFormInfo().getId()));
    }

    /**
     * @return doklad je v cizi mene (jine nez mene legislativy firmy)
     */
    public boolean isCiziMena(DoklFak doklad) {
        // A document without a currency counts as being in the domestic currency.
        return doklad.getMena() != null && !tuzemskaMena(getCurrentLegislationCountryCode()).equals(doklad.getMena().getKod());
    }

    /**
     * @return firma je ke dni platcem DPH (podle nastaveni platneho ke dni)
     */
    public boolean isPlatceDph(Calendar den) throws WSDaoException {
        // A null day means today.
        return ((UctoProject) getProject()).getNastaveni(den != null ? den : Calendar.getInstance()).isPlatceDph();
    }

    /**
     * @return firma je ke dni vystaveni dokladu platcem DPH
     */
    public boolean isPlatceDph(DoklInt doklad) throws WSDaoException {
        return isPlatceDph(doklad.getDatVyst());
    }

    /**
     * Nacte faktury, ktere doklad uhrazuje.
     */
    public Set<DoklFak> loadSparovaneFakturyUhradou(DoklInt doklad) throws WSDaoException {
        // The lazy collection is loaded here, so the returned set is filled.
        Hibernate.initialize(doklad.getUhrazeneDoklFak());
        return doklad.getUhrazeneDoklFak();
    }

    /**
     * @return kod domaci meny legislativy ({@code SK} = euro, jinak koruna ceska)
     */
    public static String tuzemskaMena(String legislativa) {
        return "SK".equals(legislativa) ? "EUR" : "CZK";
    }

    /**
     * @return parovani uhrad evidence s fakturami
     */
    public ParovaniUhradHelper getParovaniUhrad() {
        return new ParovaniUhradHelper(this);
    }

    /**
     * Doklady pokladni nebo bankovni knihy uctu za obdobi a stavy uctu: pocatecni (soucet pohybu
     * pred obdobim), prijmy a vydaje obdobi a konecny stav.
     */
    public StavyResult readStavy(Bsp bsp, Calendar datOd, Calendar datDo) throws WSDaoException {
        // andSkipNulls drops the module condition when the evidence has no module key, so all
        // modules of the account are read.
        WSFilter ucet = WSFilters.andSkipNulls(WSFilters.eq("bsp", bsp),
                getModulKey() != null ? WSFilters.eq("modul", getModulKey()) : null);
        WSFilter data = WSFilters.and(ucet, WSFilters.ge("datVyst", datOd), WSFilters.le("datVyst", datDo));
        StavyResult result = new StavyResult(data);
        // The opening balance covers every document of the account that is not dated on or after
        // datOd.
        for (DokladAbstract d : readTO(WSFilters.and(ucet, new WSFilters.NotFilter(WSFilters.ge("datVyst", datOd))))) {
            result.pocatecniStav += castkaPohybu((DoklInt) d);
        }
        for (DokladAbstract d : readTO(data)) {
            // A receipt adds a positive amount to prijem, and an expense subtracts its negative
            // amount, so vydej stays positive. For example, an opening balance of 500, a receipt
            // of 1000 and an expense of 300 give a closing balance of 1200.
            double c = castkaPohybu((DoklInt) d);
            if (c >= 0) {
                result.prijem += c;
            } else {
                result.vydej -= c;
            }
        }
        return result;
    }

    private static double castkaPohybu(DoklInt d) {
        // Any movement type other than typPohybu.prijem, including null, counts as an expense.
        return "typPohybu.prijem".equals(d.getTypPohybuK()) ? d.getSumCelkem() : -d.getSumCelkem();
    }

    /**
     * Doplni do parametru tisku knihy ucet, obdobi a stavy.
     */
    public void prepareBanPokDenikParams(WSReportImpl report, StavyResult stavy, Calendar datOd, Calendar datDo) {
        Map<String, Object> p = report.getParameters();
        p.put("datOd", datOd);
        p.put("datDo", datDo);
        p.put("pocatecniStav", DphCalculatorUtil.round(stavy.pocatecniStav));
        p.put("prijem", DphCalculatorUtil.round(stavy.prijem));
        p.put("vydej", DphCalculatorUtil.round(stavy.vydej));
        p.put("konecnyStav", stavy.getKonecnyStav());
    }

    /**
     * Podminka dokladu knihy za obdobi a stavy uctu.
     */
    public static class StavyResult {

        private final WSFilter filterData;
        private double pocatecniStav;
        private double prijem;
        private double vydej;

        StavyResult(WSFilter filterData) {
            this.filterData = filterData;
        }

        public WSFilter getFilterData() {
            return filterData;
        }

        public double getKonecnyStav() {
            // The closing balance is rounded from the unrounded sums, so it can differ by one
            // rounding step from the rounded parts printed next to it.
            return DphCalculatorUtil.round(pocatecniStav + prijem - vydej);
        }
    }

    /**
     * Ulozi nove zalohove danove doklady k uhrade (cislo z jejich rady, polozky po sazbach DPH)
     * a vytvori jejich vazby na uhradu s castkou ZDD.
     *
     * @param zdds ZDD a jejich zalohy
     */
    public void updateDokladAndCreateZDDs(DoklInt uhrada, Map<DoklFak, DoklFak> zdds) throws WSBusinessException {
        doBusinessTask(() -> {
            for (DoklFak zdd : zdds.keySet()) {
                DoklFakBLImpl fakBL = (DoklFakBLImpl) getVoBL(getFormIdForVO(zdd));
                if (zdd.getRada() == null) {
                    throw new WSBusinessException(getMessage("chybiRada", "Není zadána dokladová řada"));
                }
                // The code is drawn from the series, which raises its last number, before the ZDD
                // is saved, so the saved ZDD already carries its number.
                fakBL.new VoAccessor().setValue(zdd, "kod", fakBL.pridelKod(zdd.getRada()));
                fakBL.update(zdd);
                fakBL.ulozPolozkyDph(zdd);
                // The link amount is the foreign-currency total when it is non-zero, otherwise the
                // domestic total.
                ZddXMLHelper.vytvorVazbuZDD(fakBL, zdd, uhrada, zdd.getSumCelkemMen() != 0 ? zdd.getSumCelkemMen() : zdd.getSumCelkem());
            }
            return null;
        });
    }

    /**
     * Rada pro doklad: rada typu dokladu pro smer pohybu, jinak rada uctu (pokladny, banky).
     * Uzivatel vlastni rady nema, rada se tedy nevybira podle nej.
     *
     * @return rada; {@code null}, kdyz ji nema ani typ dokladu, ani ucet
     */
    public Rada getPreferredRadu(Bsp bsp, TypDokl typDokl, String typPohybuK, Uzivatel uzivatel) {
        boolean prijem = "typPohybu.prijem".equals(typPohybuK);
        // Any movement type other than typPohybu.prijem uses the expense series.
        Rada rada = typDokl == null ? null : prijem ? typDokl.getRadaPrijem() : typDokl.getRadaVydej();
        // The account's series is used only when the document type has none for this direction.
        if (rada == null && bsp != null) {
            rada = prijem ? bsp.getRadaPrijem() : bsp.getRadaVydej();
        }
        return rada;
    }

    /**
     * Nacte soubor vypisu bankovniho uctu a z jeho pohybu vytvori bankovni doklady.
     *
     * @return vypisy ze souboru podle souboru
     */
    public Map<File, List<Vypis>> nactiAZpracujVypisy(int bspId, File soubor, WSRunnableTask task)
            throws WSBusinessException {
        Bsp bsp = getBspBL().findByPkStrict(bspId);
        // The result has exactly one entry, keyed by the given file.
        return Collections.singletonMap(soubor, NacitaniVypisuHelper.nactiAZpracuj(this, bsp, soubor));
    }

    /**
     * Stazeni vypisu z banky online; je vazane na licenci, kterou tato instalace nema.
     */
    public Map<File, List<Vypis>> nactiAZpracujVypisy(WSRunnableTask task, boolean online) {
        throw new PaymentRequiredException(getMessage("bankaOnlineNeniLicence",
                "Stahování výpisů z banky není na licenci povoleno."));
    }

    /**
     * @return transakce stazene pres Finbricks ze vsech pripojenych uctu
     */
    public List<Transakce> nactiAZpracujVypisyFinbricks(WSRunnableTask task) throws WSBusinessException {
        return new FinbricksHelper(this).nactiTransakce();
    }
}

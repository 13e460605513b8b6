package cz.talretro.service.nast.impl;

import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportResultMessage;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.service.dok.impl.parovani.PreceneniHelper;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.service.impl.WSLocalizedBLImpl;
import cz.talretro.service.skl.impl.SkladKartaBLImpl;
import cz.talretro.service.ucto.impl.ObratBLImpl;
import cz.talretro.service.ucto.impl.OpeningPostingsGenerator;
import cz.talretro.service.ucto.impl.UcetBLImpl;
import cz.talretro.service.ucto.impl.UcetniZapisy;
import cz.talretro.service.util.DphCalculatorUtil;
import cz.talretro.util.WSRunnableTask;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.DokladAbstract;
import cz.talretro.vo.dok.PolDokl;
import cz.talretro.vo.dok.PolFak;
import cz.talretro.vo.dok.Rada;
import cz.talretro.vo.dok.TypDokl;
import cz.talretro.vo.nast.Nastaveni;
import cz.talretro.vo.nast.UcetniObdobi;
import cz.talretro.vo.skl.SkladKarta;
import cz.talretro.vo.ucto.Kurz;
import cz.talretro.vo.ucto.Mena;
import cz.talretro.vo.ucto.Obrat;
import cz.talretro.vo.ucto.TypUcOp;
import cz.talretro.vo.ucto.Ucet;
import cz.talretro.vo.vyk.PohybNaUctech;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Business logika ucetnich obdobi (formular 1005). Obdobi plati od {@code platiOdData} do
 * {@code platiDoData} vcetne; obdobi se neprekryvaji.
 */
public class UcetniObdobiBLImpl extends UctoBLImpl<UcetniObdobi> implements WSLocalizedBLImpl {

    private static final Logger LOG = LoggerFactory.getLogger(UcetniObdobiBLImpl.class);

    /** Modul zapisu uzaverky obdobi. */
    private static final String UZAVERKA = "UZV";
    private static final int FORM_UCET = 2001;
    private static final int FORM_OBRAT = 2008;
    private static final int FORM_SKLADOVA_KARTA = 7002;
    private static final int FORM_DOKL_INT = 30005;
    private static final int FORM_DOKL_FAK = 30054;

    public UcetniObdobiBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return obdobi, do ktereho den patri; {@code null}, kdyz zadne
     */
    public UcetniObdobi findUcetniObdobiKDatu(Calendar den) throws WSDaoException {
        // Both ends are inclusive. Because periods do not overlap, at most one period matches.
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
        // Distance in milliseconds to the nearer boundary of each period. On a tie, the period
        // read first is kept.
        long t = den.getTimeInMillis();
        long nejmensi = Long.MAX_VALUE;
        // readTO(null) reads all periods. With none, obdobi stays null and null is returned.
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
        // ge also returns a period starting on the end day itself, but the after() test below
        // excludes it; only a strictly later start counts.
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
     * @return firma vede podvojne ucetnictvi (nastaveni platne dnes, prectene z databaze), ne danovou
     *         evidenci
     */
    public boolean isUcto() {
        try {
            // A read failure is logged and treated as tax evidence, not double-entry bookkeeping.
            return getUctoProject().getNastaveni(getSessionManager()).isPodvojUcto();
        } catch (WSBusinessException e) {
            LOG.warn("Nastaveni firmy nelze precist: {}", e.getMessage());
            return false;
        }
    }

    /**
     * @return otevreni ucetnich knih, kterym uzaverka prenasi stavy do nasledujiciho obdobi
     */
    public OpeningPostingsGenerator getUzavreniObdobiHelper() {
        return new OpeningPostingsGenerator(this);
    }

    /**
     * Uzaverka obdobi. V podvojnem ucetnictvi (k poslednimu dni obdobi, modul {@value #UZAVERKA}):
     * preceni kurzem neuhrazene faktury a bankovni ucty a pokladny v cizi mene (modul INT; proti
     * uctum kurzovych zisku a ztrat nastaveni), uzavre vysledkove ucty na ucet
     * {@code ucetPre}, jeho zustatek prevede na konecny ucet {@code ucetZav} a na nej uzavre rozvahove
     * ucty; nasledujici obdobi otevre (k jeho prvnimu dni, modul {@link ObratBLImpl#OTEVRENI})
     * rozvahove ucty proti uctu {@code ucetOtv} a vysledek na ucet {@code ucetVys}. Zapisy maji cislo
     * z rady, jinak kod obdobi. Prevod skladu zalozi nasledujicimu obdobi skladove karty. Obdobi se
     * oznaci jako uzavrene a obraty nasledujiciho se prepocitaji.
     *
     * @param zrusitStare nejdriv smazat zapisy predchozi uzaverky obdobi
     * @param skladoveKartyProVynechani id karet, ktere se neprevadi; {@code null} = neprevadet
     *            nulove karty bez pohybu za {@code dnyBezPohybu} dnu pred koncem obdobi
     */
    public void uzavriUcetniObdobi(WSRunnableTask task, OpeningPostingsGenerator otevreni, UcetniObdobi obdobi,
            UcetniObdobi nasledujici, Ucet ucetOtv, Ucet ucetZav, Ucet ucetPre, Ucet ucetVys,
            List<Integer> neuhrDoklady, Map<String, Kurz> kurzy, List<Integer> skladoveKartyProVynechani,
            boolean prevodSkladu, boolean zrusitStare, boolean vynechatNulove, boolean preceneniNeuhrDokl,
            boolean preceneniBanAPok, int dnyBezPohybu, TypDokl typDokl, List<Bsp> bspSChybnymPohybem, Rada rada)
            throws WSBusinessException {
        // Checked before the task starts, so nothing is written when the following period is
        // missing.
        checkNasledujiciUcetniObdobi(nasledujici);
        doBusinessTask(() -> {
            // Firms without double-entry bookkeeping skip all postings but still get the stock
            // transfer and the closed flag.
            boolean ucto = getUctoProject().getNastaveni(getSessionManager()).isPodvojUcto();
            if (ucto) {
                Session session = session();
                Calendar konec = obdobi.getPlatiDoData();
                Calendar zacatek = nasledujici.getPlatiOdData();
                // Deletes the previous run's closing and revaluation entries on the end day and
                // its opening entries on the start day, so rerunning does not double them.
                if (zrusitStare) {
                    UcetniZapisy.smazBezDokladu(session, konec, UZAVERKA, "INT");
                    UcetniZapisy.smazBezDokladu(session, zacatek, ObratBLImpl.OTEVRENI);
                }
                // With a series, every closing and revaluation entry shares one code from that
                // series; without one, they use the period code.
                String kod = rada != null ? ((DokladBLImpl<?>) getVoBL(FORM_DOKL_INT)).pridelKod(rada) : obdobi.getKod();
                // The settings valid on the last day of the period supply the exchange gain and
                // loss accounts.
                Nastaveni n = UctoProject.readNastaveni(getProject(), konec, getSessionManager());
                if (preceneniNeuhrDokl) {
                    for (Integer id : neuhrDoklady) {
                        DoklFak f = (DoklFak) getVoBL(FORM_DOKL_FAK).findByPk(id);
                        // The operation type comes from the invoice, or else from its document
                        // type. Without either, the partner account is null.
                        TypUcOp t = f.getTypUcOp() != null ? f.getTypUcOp() : f.getTypDokl() != null ? f.getTypDokl().getTypUcOp() : null;
                        // FAV and PHL are receivables and use the MD account of the operation
                        // type. Every other module is treated as a payable and uses the Dal
                        // account.
                        boolean pohledavka = "FAV".equals(f.getModul()) || "PHL".equals(f.getModul());
                        Ucet partner = t == null ? null : pohledavka ? t.getMdUcet() : t.getDalUcet();
                        // kurzy must hold a rate for each invoice currency; without one, precen
                        // fails on the null rate.
                        precen(f, partner, pohledavka, f.getJuhSumMen(), null, kurzy.get(f.getMena().getKod()), n, kod, konec);
                    }
                }
                if (preceneniBanAPok) {
                    for (Bsp bsp : new PreceneniHelper(this).findAllBanAPokKPreceneni()) {
                        // Cash and bank records without an account, and those listed in
                        // bspSChybnymPohybem, are not revalued.
                        if (bsp.getUcet() != null && (bspSChybnymPohybem == null || !bspSChybnymPohybem.contains(bsp))) {
                            // The balance is taken in the account's currency, up to the end day.
                            double men = saldo(bsp.getUcet(), null, bsp.getMena(), konec, true);
                            precen(null, bsp.getUcet(), true, men, bsp.getMena(), kurzy.get(bsp.getMena().getKod()), n, kod, konec);
                        }
                    }
                }
                ((ObratBLImpl) getVoBL(FORM_OBRAT)).prepoctiObraty(obdobi);
                Set<Integer> vysledkove = new HashSet<>();
                for (Ucet u : ((UcetBLImpl) getVoBL(FORM_UCET)).readNaklVynosUcty(false)) {
                    vysledkove.add(u.getId());
                }
                double vysledek = 0;
                // One row per account: the period's MD minus Dal.
                List<Object[]> stavy = session.createQuery("select o.ucet.id, sum(o.obratMd - o.obratDal) from "
                        + Obrat.class.getName() + " o where o.ucetniObdobi = :uo group by o.ucet.id", Object[].class)
                        .setParameter("uo", obdobi).getResultList();
                for (Object[] stav : stavy) {
                    Ucet u = session.load(Ucet.class, (Integer) stav[0]);
                    // Profit-and-loss accounts, plus ucetPre itself, are closed to ucetPre. Their
                    // balances make up the result.
                    if (vysledkove.contains(u.getId()) || u.getId() == ucetPre.getId()) {
                        zapis(null, UZAVERKA, kod, konec, ucetPre, u, (Double) stav[1]);
                        // vysledek is MD minus Dal, so a negative value is a profit. For example,
                        // costs of 100 and revenues of 150 give −50.
                        vysledek += (Double) stav[1];
                    }
                }
                // With a negative result, zapis swaps sides. A result of −50 gives MD ucetPre 50
                // and Dal ucetZav 50.
                zapis(null, UZAVERKA, kod, konec, ucetZav, ucetPre, vysledek);
                for (Object[] stav : stavy) {
                    Ucet u = session.load(Ucet.class, (Integer) stav[0]);
                    // Balance sheet accounts, excluding ucetPre and ucetZav, are closed to ucetZav
                    // and reopened in the next period with the same sign.
                    if (!vysledkove.contains(u.getId()) && u.getId() != ucetPre.getId() && u.getId() != ucetZav.getId()) {
                        zapis(null, UZAVERKA, kod, konec, ucetZav, u, (Double) stav[1]);
                        // Opening entries are dated to the first day of the following period and
                        // carry its code.
                        zapis(null, ObratBLImpl.OTEVRENI, nasledujici.getKod(), zacatek, u, ucetOtv, (Double) stav[1]);
                    }
                }
                // The result is carried into the next period on ucetVys against ucetOtv.
                zapis(null, ObratBLImpl.OTEVRENI, nasledujici.getKod(), zacatek, ucetVys, ucetOtv, vysledek);
            }
            if (prevodSkladu) {
                // The stock transfer runs with or without double-entry bookkeeping.
                prevedSklad(obdobi, nasledujici, skladoveKartyProVynechani, dnyBezPohybu);
            }
            // The period is marked closed and saved before the opening postings of the next one
            // are generated.
            obdobi.setUzavreno(true);
            update(obdobi);
            if (ucto) {
                otevreni.generate(nasledujici);
            }
            return null;
        });
        LOG.info("Ucetni obdobi {} uzavreno", obdobi.getKod());
    }

    /**
     * Preceni zustatek uctu partnera (faktury {@code f} podle jejiho parovaciho symbolu, jinak v
     * mene; pohledavky MD minus Dal, jinak Dal minus MD) na castku v cizi mene krat kurz: rozdil je
     * kurzovy zisk nebo ztrata.
     */
    private void precen(DoklFak f, Ucet partner, boolean pohledavka, double castkaMen, Mena mena, Kurz kurz, Nastaveni n,
            String kod, Calendar den) throws WSDaoException {
        // An invoice's balance is matched by its pairing symbol; a bank account's balance is
        // matched by currency.
        double zustatek = saldo(partner, f == null ? null : UcetniZapisy.parSym(f), mena, den, false);
        // Foreign amount times rate per quantity, minus the booked balance. For a receivable of
        // 1000 at rate 25 per 1 with a booked 24500, rozdil is 500. For a payable, the balance is
        // Dal-side, so its sign is flipped first.
        double rozdil = DphCalculatorUtil.round(castkaMen * kurz.getKurz() / kurz.getKurzMnozstvi()
                - (pohledavka ? zustatek : -zustatek));
        // A gain when a receivable grows or a payable shrinks. A payable with rozdil 500 is a
        // loss.
        boolean zisk = pohledavka == rozdil > 0;
        Ucet ztrata = n == null ? null : n.getUcetKurzZtrata();
        Ucet vynos = n == null ? null : n.getUcetKurzZisk();
        // Gain: MD partner, Dal gain account. Loss: MD loss account, Dal partner. Without
        // settings, these accounts are null.
        zapis(f, "INT", kod, den, zisk ? partner : ztrata, zisk ? vynos : partner, Math.abs(rozdil));
    }

    /**
     * @return zauctovany zustatek uctu (MD minus Dal) ke dni: parovaciho symbolu, jinak v mene (v ni)
     */
    private double saldo(Ucet ucet, String parSym, Mena mena, Calendar den, boolean vMene) {
        // Only posted movements up to and including the day count. vMene switches to the currency
        // columns.
        Double saldo = session().createQuery("select sum(p.castkaMD" + (vMene ? "Men - p.castkaDalMen" : " - p.castkaDal")
                + ") from " + PohybNaUctech.class.getName() + " p where p.zuctovano = true and p.ucet = :ucet and p.datUcto <= :den"
                + (parSym != null ? " and p.parSym = :symbol" : " and p.mena = :symbol"), Double.class)
                .setParameter("ucet", ucet).setParameter("den", den).setParameter("symbol", parSym != null ? parSym : mena)
                .getSingleResult();
        // With no matching movements, the sum is null and the balance is 0.
        return saldo == null ? 0 : saldo;
    }

    /**
     * Zapis castky bez dokladu; zaporna castka jde na opacne strany.
     */
    private void zapis(DoklFak udaje, String modul, String kod, Calendar den, Ucet md, Ucet dal, double castka) {
        // Amounts below half a haler are skipped. For example, 0.004 writes nothing, so zero
        // balances produce no entry.
        if (Math.abs(castka) >= 0.005) {
            // A negative amount swaps MD and Dal; the amount written is the rounded absolute
            // value.
            UcetniZapisy.vloz(session(), null, udaje, modul, kod, den, castka > 0 ? md : dal, castka > 0 ? dal : md,
                    DphCalculatorUtil.round(Math.abs(castka)), 0);
        }
    }

    /**
     * Zalozi nasledujicimu obdobi skladove karty obdobi, ktere jeste nema, a spocte jejich stavy.
     */
    private void prevedSklad(UcetniObdobi obdobi, UcetniObdobi nasledujici, List<Integer> vynechat, int dnyBezPohybu)
            throws WSBusinessException {
        SkladKartaBLImpl kartaBL = (SkladKartaBLImpl) getVoBL(FORM_SKLADOVA_KARTA);
        // Cloned so that moving the boundary does not change the period's end date.
        Calendar hranice = (Calendar) obdobi.getPlatiDoData().clone();
        // hranice is the period end minus dnyBezPohybu days. Only document items issued strictly
        // after it count as movement.
        hranice.add(Calendar.DAY_OF_MONTH, -dnyBezPohybu);
        List<SkladKarta> nove = new ArrayList<>();
        for (SkladKarta k : kartaBL.readTO(WSFilters.eq("ucetObdobi", obdobi))) {
            // A given list excludes exactly those cards. Without a list, a card is excluded only
            // if its quantity is zero and it had no movement after hranice.
            boolean vynechana = vynechat != null ? vynechat.contains(k.getId()) : k.getStavMJ().signum() == 0
                    && session().createQuery("select count(p) from " + PolDokl.class.getName() + " p where p.cenik = :cenik"
                    + " and p.sklad = :sklad and p.doklInt.datVyst > :hranice", Long.class).setParameter("cenik", k.getCenik())
                    .setParameter("sklad", k.getSklad()).setParameter("hranice", hranice).getSingleResult() == 0;
            // A card already in the next period for the same price-list item and warehouse is not
            // created again.
            if (!vynechana && kartaBL.findFirstTO(WSFilters.and(WSFilters.eq("ucetObdobi", nasledujici),
                    WSFilters.eq("cenik", k.getCenik()), WSFilters.eq("sklad", k.getSklad()))) == null) {
                SkladKarta karta = kartaBL.newVoInstance();
                karta.setCenik(k.getCenik());
                karta.setSklad(k.getSklad());
                karta.setUcetObdobi(nasledujici);
                session().persist(karta);
                nove.add(karta);
            }
        }
        // Only the newly created cards are passed for recalculation in the following period.
        kartaBL.prepoctiSklad(nasledujici, nove);
    }

    /**
     * Kontrola rady pro doklady obdobi: dalsi cislo rady nesmi byt u dokladu obdobi uz pouzite.
     *
     * @return rada je pouzitelna
     * @throws WSBusinessException rada pouzitelna neni a {@code vyjimka} je {@code true}
     */
    public boolean checkRada(Rada rada, UcetniObdobi obdobi, boolean vyjimka) throws WSBusinessException {
        // The next code is the prefix plus cisAkt + 1, with no padding; a null prefix counts as
        // empty. For example, prefix FV and cisAkt 41 give FV42.
        String kod = (rada.getPrefix() == null ? "" : rada.getPrefix()) + (rada.getCisAkt() + 1);
        // Counts documents with that code issued within the period, with both ends inclusive.
        long pocet = session().createQuery("select count(d) from " + DokladAbstract.class.getName()
                + " d where d.kod = :kod and d.datVyst >= :od and d.datVyst <= :do", Long.class)
                .setParameter("kod", kod).setParameter("od", obdobi.getPlatiOdData())
                .setParameter("do", obdobi.getPlatiDoData()).getResultList().stream().mapToLong(Long::longValue).sum();
        // With vyjimka false, a used number only makes the method return false.
        if (pocet > 0 && vyjimka) {
            throw new WSBusinessException(getMessage("radaKodPouzit",
                    "Další číslo %p řady %p je v období %p už použité.", kod, rada.getKod(), obdobi.getKod()));
        }
        return pocet == 0;
    }

    /**
     * @return vydane faktury s polozkou, jejiz DPH neni zaklad krat sazba zaokrouhleny na halere
     */
    public List<ImportResult> collectFavObpSeSpatnymZaokrouhlenimDphErrors() throws WSDaoException {
        List<ImportResult> errors = new ArrayList<>();
        for (Map.Entry<DoklFak, List<PolFak>> e : readPolozkyFav().entrySet()) {
            for (PolFak p : e.getValue()) {
                // At most one error per invoice; the check stops at the first bad item.
                if (spatneDph(p.getSumZkl(), p.getSzbDph(), p.getSumDph())) {
                    errors.add(chyba(e.getKey(), getMessage("spatneZaokrouhleniDph",
                            "Doklad %p: DPH položky %p není správně zaokrouhleno.", e.getKey().getKod(), p.getNazev())));
                    break;
                }
            }
        }
        return errors;
    }

    /**
     * @return vydane faktury se spravnymi polozkami, jejichz DPH za sazbu neni spocteno ze
     *         souctu zakladu sazby (zaokrouhleno po polozkach misto za sazbu)
     */
    public List<ImportResult> collectFavObpSeSpatnymZpusobemZaokrouhlenimDphErrors() throws WSDaoException {
        List<ImportResult> errors = new ArrayList<>();
        for (Map.Entry<DoklFak, List<PolFak>> e : readPolozkyFav().entrySet()) {
            Map<Double, double[]> sazby = new LinkedHashMap<>();
            boolean polozkyOk = true;
            for (PolFak p : e.getValue()) {
                // An invoice with any badly rounded item is reported only by the item check, so
                // the two checks never report the same invoice.
                polozkyOk &= !spatneDph(p.getSumZkl(), p.getSzbDph(), p.getSumDph());
                // Items are grouped by rate using exact Double equality of the rate.
                double[] s = sazby.computeIfAbsent(p.getSzbDph(), k -> new double[2]);
                s[0] += p.getSumZkl();
                s[1] += p.getSumDph();
            }
            if (polozkyOk && sazby.entrySet().stream().anyMatch(s -> spatneDph(s.getValue()[0], s.getKey(), s.getValue()[1]))) {
                errors.add(chyba(e.getKey(), getMessage("spatnyZpusobZaokrouhleniDph",
                        "Doklad %p: DPH není zaokrouhleno ze součtu za sazbu.", e.getKey().getKod())));
            }
        }
        return errors;
    }

    private static boolean spatneDph(double zaklad, double sazba, double dph) {
        // Both sides are rounded before comparing. For example, base 123.45 at 21 gives 25.92; a
        // stored 25.93 differs by 0.01 and is reported.
        return Math.abs(DphCalculatorUtil.round(zaklad * sazba / 100) - DphCalculatorUtil.round(dph)) > 0.005;
    }

    private Map<DoklFak, List<PolFak>> readPolozkyFav() {
        Map<DoklFak, List<PolFak>> result = new LinkedHashMap<>();
        // Only FAV invoices are read, ordered by invoice id, so the map keeps invoice order with
        // items grouped per invoice.
        for (PolFak p : session().createQuery("select p from " + PolFak.class.getName()
                + " p where p.doklFak.modul = :modul order by p.doklFak.id", PolFak.class)
                .setParameter("modul", "FAV").getResultList()) {
            result.computeIfAbsent(p.getDoklFak(), k -> new ArrayList<>()).add(p);
        }
        return result;
    }

    private static ImportResult chyba(DoklFak doklad, String zprava) {
        ImportResult r = new ImportResult();
        r.setId(doklad.getId());
        r.setKod(doklad.getKod());
        r.getErrors().add(new ImportResultMessage(zprava));
        return r;
    }
}

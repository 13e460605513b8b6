package cz.talretro.service.nast.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.service.impl.WSLocalizedBLImpl;
import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportResultMessage;
import cz.talretro.service.ucto.impl.OpeningPostingsGenerator;
import cz.talretro.service.util.DphCalculatorUtil;
import cz.talretro.util.WSRunnableTask;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.DokladAbstract;
import cz.talretro.vo.dok.PolFak;
import cz.talretro.vo.dok.Rada;
import cz.talretro.vo.dok.TypDokl;
import cz.talretro.vo.ucto.Kurz;
import cz.talretro.vo.ucto.Ucet;
import cz.talretro.vo.nast.Nastaveni;
import cz.talretro.vo.nast.UcetniObdobi;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

    /**
     * @return otevreni ucetnich knih, kterym uzaverka prenasi stavy do nasledujiciho obdobi
     */
    public OpeningPostingsGenerator getUzavreniObdobiHelper() {
        return new OpeningPostingsGenerator(this);
    }

    /**
     * Uzaverka obdobi: v podvojnem ucetnictvi otevre ucetni knihy nasledujiciho obdobi (pocatecni
     * stavy rozvahovych uctu) a obdobi oznaci jako uzavrene.
     */
    public void uzavriUcetniObdobi(WSRunnableTask task, OpeningPostingsGenerator otevreni, UcetniObdobi obdobi,
            UcetniObdobi nasledujici, Ucet ucetOtv, Ucet ucetZav, Ucet ucetPre, Ucet ucetVys,
            List<Integer> neuhrDoklady, Map<String, Kurz> kurzy, List<Integer> skladoveKartyProVynechani,
            boolean prevodSkladu, boolean zrusitStare, boolean vynechatNulove, boolean preceneniNeuhrDokl,
            boolean preceneniBanAPok, int dnyBezPohybu, TypDokl typDokl, List<Bsp> bspSChybnymPohybem, Rada rada)
            throws WSBusinessException {
        checkNasledujiciUcetniObdobi(nasledujici);
        doBusinessTask(() -> {
            if (isUcto()) {
                otevreni.generate(nasledujici);
            }
            obdobi.setUzavreno(true);
            update(obdobi);
            return null;
        });
        LOG.info("Ucetni obdobi {} uzavreno", obdobi.getKod());
    }

    /**
     * Kontrola rady pro doklady obdobi: dalsi cislo rady nesmi byt u dokladu obdobi uz pouzite.
     *
     * @return rada je pouzitelna
     * @throws WSBusinessException rada pouzitelna neni a {@code vyjimka} je {@code true}
     */
    public boolean checkRada(Rada rada, UcetniObdobi obdobi, boolean vyjimka) throws WSBusinessException {
        String kod = (rada.getPrefix() == null ? "" : rada.getPrefix()) + (rada.getCisAkt() + 1);
        long pocet = session().createQuery("select count(d) from " + DokladAbstract.class.getName()
                + " d where d.kod = :kod and d.datVyst >= :od and d.datVyst <= :do", Long.class)
                .setParameter("kod", kod).setParameter("od", obdobi.getPlatiOdData())
                .setParameter("do", obdobi.getPlatiDoData()).getResultList().stream().mapToLong(Long::longValue).sum();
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
                polozkyOk &= !spatneDph(p.getSumZkl(), p.getSzbDph(), p.getSumDph());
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
        return Math.abs(DphCalculatorUtil.round(zaklad * sazba / 100) - DphCalculatorUtil.round(dph)) > 0.005;
    }

    private Map<DoklFak, List<PolFak>> readPolozkyFav() {
        Map<DoklFak, List<PolFak>> result = new LinkedHashMap<>();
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

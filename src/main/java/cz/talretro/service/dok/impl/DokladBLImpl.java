package cz.talretro.service.dok.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.EvidenceTypeMapping;
import cz.talretro.service.PrilohableBL;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSFormInfoSettings;
import cz.talretro.service.dok.DokladBL;
import cz.talretro.service.dok.impl.parovani.ParovaniZalohHelper;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.service.ucto.impl.UcetniZapisy;
import cz.talretro.service.vyk.impl.SaldoKdatuBLImpl;
import cz.talretro.service.util.DphCalculatorUtil;
import cz.talretro.util.jdbc.JdbcTemplate;
import cz.talretro.util.jdbc.Parameters;
import cz.talretro.vo.Modul;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.DoklInt;
import cz.talretro.vo.dok.DoklObch;
import cz.talretro.vo.dok.Doklad;
import cz.talretro.vo.dok.DokladAbstract;
import cz.talretro.vo.dok.PolFak;
import cz.talretro.vo.dok.Rada;
import cz.talretro.vo.dok.TypDokl;
import cz.talretro.vo.dok.VazbaDokl;
import cz.talretro.vo.nast.Nastaveni;
import cz.talretro.vo.ucto.Kurz;
import cz.talretro.vo.ucto.TypUcOp;
import cz.talretro.vo.ucto.Ucet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Business logika evidence dokladu: spolecny zaklad faktur, internich a obchodnich dokladu.
 * Modul evidence je modul jejiho formulare; k modulu patri formular typu dokladu.
 */
public class DokladBLImpl<T extends DokladAbstract> extends UctoBLImpl<T> implements DokladBL, PrilohableBL {

    private static final Logger LOG = LoggerFactory.getLogger(DokladBLImpl.class);

    /** Nejvyssi cislo formulare, ktere tabulka formularu pouziva. */
    private static final int MAX_FORM_ID = 99999;

    static final String PRIJEM = "typPohybu.prijem";
    private static final int FORM_VAZBA_DOKL = 30003;
    private static final int FORM_RADA = 30007;
    private static final String EET_BEZNY = "eetTyp.anoBezny";
    private static final String EET_ZJEDNODUSENY = "eetTyp.anoZjednoduseny";

    /** Moduly, jejichz doklady se uctuji. */
    private static final List<String> UCTOVANE_MODULY = Arrays.asList(SaldoKdatuBLImpl.VSECHNY_MODULY);
    /** Moduly s DPH na vstupu (strana MD); faktury vydane a pohledavky maji DPH na vystupu (Dal). */
    private static final List<String> DPH_NA_VSTUPU = List.of("FAP", "ZAV");
    private static final List<String> DPH_NA_VYSTUPU = List.of("FAV", "PHL");

    private static volatile List<WSFormInfo> allForms;

    public DokladBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Ulozi doklad a zauctuje jej ({@link #zauctuj(DokladAbstract)}).
     */
    @Override
    public void update(T vo) throws WSBusinessException {
        doBusinessTask(() -> {
            // The document is saved before posting, because zauctuj queries the VAT sums of its
            // items by the document's id.
            super.update(vo);
            zauctuj(vo);
            return null;
        });
    }

    /**
     * Smaze doklad s jeho zapisy v ucetnim deniku.
     */
    @Override
    public void delete(int id) throws WSBusinessException {
        doBusinessTask(() -> {
            T vo = findByPk(id);
            if (vo != null) {
                // Ledger entries are removed before the document itself. With no document found,
                // the base delete is still called.
                UcetniZapisy.smaz(session(), vo, false);
            }
            super.delete(id);
            return null;
        });
    }

    /**
     * Nahradi zapisy dokladu v ucetnim deniku. V podvojnem ucetnictvi se uctuje nestornovany doklad
     * uctovaneho modulu (ne neucetni zalohova faktura) ke dni zauctovani, jinak vystaveni: castka
     * bez DPH mezi ucty MD a Dal predpisu zauctovani dokladu (bez nej predpisu typu dokladu) a DPH
     * kazde sazby mezi uctem partnera a uctem DPH nastaveni (vystup na strane Dal, vstup na strane
     * MD). Doklad je zauctovany, kdyz vsechny jeho zapisy maji oba ucty.
     */
    public void zauctuj(DokladAbstract d) throws WSBusinessException {
        Session session = session();
        // The posting date is the accounting date, else the issue date, else now. The same date
        // selects both the settings and the exchange rate.
        Calendar datum = d.getDatUcto() != null ? d.getDatUcto() : d.getDatVyst() != null ? d.getDatVyst() : Calendar.getInstance();
        Nastaveni n = UctoProject.readNastaveni(getProject(), datum, getSessionManager());
        boolean fak = d instanceof DoklFak;
        TypDokl typDokl = d.getTypDokl();
        // Documents that are not posted only lose any existing entries.
        if (n == null || !n.isPodvojUcto() || !UCTOVANE_MODULY.contains(d.getModul()) || fak && ((DoklFak) d).isStorno()
                || fak && typDokl != null && "typDokladu.zalohFaktura".equals(typDokl.getTypDoklK()) && !typDokl.isUcetni()) {
            UcetniZapisy.smaz(session, d, false);
            return;
        }
        TypUcOp t = d.getTypUcOp() != null ? d.getTypUcOp() : typDokl != null ? typDokl.getTypUcOp() : null;
        Ucet md = t == null ? null : t.getMdUcet();
        Ucet dal = t == null ? null : t.getDalUcet();
        // FAV and PHL always put VAT on output, and FAP and ZAV always on input. Other modules use
        // output for a receipt and input otherwise.
        boolean vystup = DPH_NA_VYSTUPU.contains(d.getModul())
                || !DPH_NA_VSTUPU.contains(d.getModul()) && PRIJEM.equals(d.getTypPohybuK());
        Ucet ucetDph = vystup ? n.getUcetDphVystup() : n.getUcetDphVstup();
        double celkem;
        double celkemMen;
        List<Double> dph = new ArrayList<>();
        if (fak) {
            celkem = ((DoklFak) d).getSumCelkem();
            celkemMen = ((DoklFak) d).getSumCelkemMen();
            // Only invoices get VAT entries, one per VAT rate group. Other documents post their
            // total alone.
            dph = session.createQuery("select sum(p.sumDph) from " + PolFak.class.getName()
                    + " p where p.doklFak.id = :id group by p.typSzbDphK", Double.class).setParameter("id", d.getId()).getResultList();
        } else {
            // For a foreign-currency document the total is taken as the foreign amount and
            // converted. For example, 100 at a rate of 25.5 gives 2550.00. A domestic document
            // keeps celkemMen at 0.
            celkemMen = getUctoProject().isCiziMena(d.getMena()) ? ((DoklInt) d).getSumCelkem() : 0;
            celkem = celkemMen == 0 ? ((DoklInt) d).getSumCelkem() : DphCalculatorUtil.round(celkemMen * kurz(d, datum));
        }
        // Zero VAT groups are dropped so that no zero entries are written.
        dph.removeIf(dan -> dan == 0);
        // The flag passed is true only when every entry written below will have both accounts:
        // base accounts, plus a VAT account whenever there is VAT.
        UcetniZapisy.smaz(session, d, md != null && dal != null && (dph.isEmpty() || ucetDph != null));
        for (double dan : dph) {
            // Each VAT amount is taken out of the total, so the base entry holds the amount
            // without VAT. For example, 1210 with VAT of 210 posts 1000.
            celkem -= dan;
            // On output the VAT goes MD partner account, Dal VAT account. On input it goes MD VAT
            // account, Dal partner account.
            UcetniZapisy.vloz(session, d, d, d.getModul(), null, datum, vystup ? md : ucetDph, vystup ? ucetDph : dal, dan, 0);
        }
        // celkemMen is passed unchanged, with VAT still in it.
        UcetniZapisy.vloz(session, d, d, d.getModul(), null, datum, md, dal, DphCalculatorUtil.round(celkem), celkemMen);
    }

    /**
     * @return kurz jednotky meny dokladu platny ke dni (posledni ulozeny); bez kurzu 1
     */
    private double kurz(DokladAbstract d, Calendar datum) {
        List<Kurz> kurzy = session().createQuery("select k from " + Kurz.class.getName()
                + " k where k.mena = :mena and k.platiOdData <= :den order by k.platiOdData desc", Kurz.class)
                .setParameter("mena", d.getMena()).setParameter("den", datum).setMaxResults(1).getResultList();
        // The latest rate valid on the day is used, per single unit. For example, a rate of 30 for
        // 100 units gives 0.3.
        return kurzy.isEmpty() ? 1 : kurzy.get(0).getKurz() / kurzy.get(0).getKurzMnozstvi();
    }

    public Modul getModul() {
        return Modul.of(getModulKey());
    }

    /**
     * Business logika typu dokladu: formular typu dokladu stejneho modulu, ktery je formulari
     * evidence v tabulce formularu nejblize.
     */
    @Override
    public TypDoklBLImpl getTypDoklBL() {
        int formId = findFormId(TypDokl.class.getName(), getModulKey(), getFormInfo().getId());
        // When no form of the module exists, the form without a module nearest to this form is
        // used.
        if (formId == -1) {
            formId = findFormId(TypDokl.class.getName(), null, getFormInfo().getId());
        }
        return (TypDoklBLImpl) getVoBL(formId);
    }

    /**
     * Jmeno, pod kterym se zverejnuji polozky dokladu (kolekce {@code polozkyDokladu}).
     */
    public String getPolozkyDokladuPropertyName() {
        Class<?> voClass = getVoClass();
        if (DoklFak.class.isAssignableFrom(voClass)) {
            return "polozkyFaktury";
        } else if (DoklInt.class.isAssignableFrom(voClass)) {
            return "polozkyIntDokladu";
        } else if (DoklObch.class.isAssignableFrom(voClass)) {
            return "polozkyObchDokladu";
        }
        return "polozkyDokladu";
    }

    /**
     * @return doklady evidence s beznym nebo zjednodusenym rezimem elektronicke evidence trzeb,
     *         ktere do ni jeste odeslany nebyly
     */
    public List<WSIdable> findEetAutoSendable() throws WSDaoException {
        // This copies the result into a new list.
        return new ArrayList<>(readTO(WSFilters.and(WSFilters.in("eetTypK", List.of(EET_BEZNY, EET_ZJEDNODUSENY)),
                WSFilters.eq("dokladOdeslanEet", false))));
    }

    /**
     * @return vazby dokladu s jinymi doklady
     */
    public List<VazbaDokl> loadVazbyDokl(Doklad doklad) throws WSDaoException {
        return ((VazbaDoklBLImpl) getVoBL(FORM_VAZBA_DOKL)).findVazby(doklad);
    }

    /**
     * @return castky dokladu po sazbach DPH platnych ke dni jeho vystaveni
     */
    public DphCalculatorUtil createDphCalculator(DoklFak doklad) throws WSDaoException {
        return DphCalculatorUtil.create(this, doklad);
    }

    /**
     * Pridelene dalsi cislo dokladove rady (rada se ulozi se zvysenym poslednim cislem).
     */
    @SuppressWarnings("unchecked")
    public String pridelKod(Rada rada) throws WSBusinessException {
        if (rada == null) {
            throw new WSBusinessException(getMessage("chybiRada", "Není zadána dokladová řada"));
        }
        // The number is raised and the series saved before the code is built. For example, prefix
        // FV with last number 41 gives FV42, and without a prefix the code is 42.
        rada.setCisAkt(rada.getCisAkt() + 1);
        ((WSValueObjectBL<Rada>) getVoBL(FORM_RADA)).update(rada);
        return (rada.getPrefix() == null ? "" : rada.getPrefix()) + rada.getCisAkt();
    }

    /**
     * @return odpocty zaloh a zalohovych danovych dokladu z faktur
     */
    public ParovaniZalohHelper getParovaniZaloh() {
        return new ParovaniZalohHelper(this);
    }

    /**
     * Prida filtr k vedlejsim filtrum evidence.
     */
    public void putSecondaryFilter(WSFilter filter) {
        setSecondaryFilters(Arrays.asList(WSFilters.retainNonNullFilters(getSecondaryFilters(), filter)));
    }

    /**
     * Obsah QR kodu platby ve formatu QR Platba: ucet (IBAN), castka, mena, variabilni symbol,
     * datum splatnosti a zprava s kodem dokladu.
     */
    @Override
    public String getDokladQRCode(Doklad doklad, boolean celkem) throws WSBusinessException {
        if (!(doklad instanceof DoklFak)) {
            return null;
        }
        DoklFak fak = (DoklFak) doklad;
        if (fak.getIban() == null || fak.getIban().trim().isEmpty()) {
            return null;
        }
        String domaci = DoklIntBLImpl.tuzemskaMena(getCurrentLegislationCountryCode());
        boolean tuzemska = fak.getMena() == null || domaci.equals(fak.getMena().getKod());
        // celkem selects the total. Otherwise the JuhSum amounts are used, in domestic or document
        // currency.
        double castka = celkem ? (tuzemska ? fak.getSumCelkem() : fak.getSumCelkemMen())
                : (tuzemska ? fak.getJuhSum() : fak.getJuhSumMen());
        // Spaces are removed from the IBAN and it is upper-cased.
        StringBuilder qr = new StringBuilder("SPD*1.0*ACC:").append(fak.getIban().replace(" ", "").toUpperCase());
        // The amount has two decimals, rounded half up. toPlainString avoids exponent notation, so
        // 1234.5 gives 1234.50.
        qr.append("*AM:").append(BigDecimal.valueOf(castka).setScale(2, RoundingMode.HALF_UP).toPlainString());
        qr.append("*CC:").append(tuzemska ? domaci : fak.getMena().getKod());
        if (fak.getDatSplat() != null) {
            // The due date is written as year, month and day without separators.
            qr.append(String.format("*DT:%1$tY%1$tm%1$td", fak.getDatSplat()));
        }
        if (fak.getVarSym() != null && !fak.getVarSym().isEmpty()) {
            qr.append("*X-VS:").append(fak.getVarSym());
        }
        if (fak.getKod() != null) {
            // An asterisk separates the fields, so it is removed from the message.
            qr.append("*MSG:").append(fak.getKod().replace("*", ""));
        }
        return qr.toString();
    }

    /**
     * Vrati cislo noveho, neulozeneho dokladu jeho dokladove rade: kdyz je kod dokladu poslednim
     * kodem, ktery rada pridelila, snizi posledni cislo rady.
     */
    public void putBackCisloDokladu(Doklad doklad) throws WSBusinessException {
        // Only unsaved documents that already have a code are considered.
        if (!(doklad instanceof DokladAbstract) || doklad.isPersistent() || doklad.getKod() == null) {
            return;
        }
        TypDokl typDokl = ((DokladAbstract) doklad).getTypDokl();
        if (typDokl == null) {
            return;
        }
        // The series is chosen as when it was assigned, by movement direction, from the document
        // type only.
        Rada rada = PRIJEM.equals(doklad.getTypPohybuK()) ? typDokl.getRadaPrijem() : typDokl.getRadaVydej();
        if (rada == null || rada.getCisAkt() <= 0) {
            return;
        }
        String posledni = (rada.getPrefix() == null ? "" : rada.getPrefix()) + rada.getCisAkt();
        // The number goes back only when this document holds the series' last number. Lowering the
        // series for any other number would make the next assignment repeat a code already in use.
        if (posledni.equals(doklad.getKod())) {
            doBusinessTask(() -> {
                rada.setCisAkt(rada.getCisAkt() - 1);
                session().merge(rada);
                session().flush();
                return null;
            });
            LOG.debug("Cislo {} vraceno rade {}", posledni, rada.getKod());
        }
    }

    /**
     * Doplni bezpecnostni kod poplatnika (BKP) dokladum, ktere maji podpisovy kod (PKP), ale BKP
     * ne. BKP je otisk SHA-1 dekodovaneho PKP, 40 hexadecimalnich cislic velkymi pismeny v peti
     * skupinach po osmi, oddelenych pomlckou.
     */
    public static void doplnBkp(JdbcTemplate jdbc) {
        // Each pair names a table and its id column. Only rows with a PKP and without a BKP are
        // filled.
        for (String[] table : new String[][] {{"ddoklfak", "iddoklfak"}, {"ddoklint", "iddoklint"}}) {
            List<Object[]> rows = jdbc.query("select " + table[1] + ", eetpkp from " + table[0]
                    + " where eetpkp is not null and eetbkp is null", rs -> new Object[] {rs.getInt(1), rs.getString(2)});
            for (Object[] row : rows) {
                jdbc.update("update " + table[0] + " set eetbkp = ? where " + table[1] + " = ?",
                        Parameters.string(bkp((String) row[1])), Parameters.integer((Integer) row[0]));
            }
            LOG.info("BKP doplneno {} dokladum tabulky {}", rows.size(), table[0]);
        }
    }

    static String bkp(String pkp) {
        byte[] hash;
        try {
            // The PKP is trimmed and Base64-decoded. An invalid value throws
            // IllegalArgumentException. SHA-1 gives 20 bytes, which is 40 hex digits.
            hash = MessageDigest.getInstance("SHA-1").digest(Base64.getDecoder().decode(pkp.trim()
                    .getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hash.length; i++) {
            // A dash comes before every fourth byte after the first, giving five groups of eight
            // digits.
            if (i > 0 && i % 4 == 0) {
                sb.append('-');
            }
            // A Byte formatted with %X is taken as unsigned, so every byte gives exactly two
            // digits.
            sb.append(String.format("%02X", hash[i]));
        }
        return sb.toString();
    }

    /**
     * @return hlavni formular evidence modulu dokladu, ve kterem se doklad eviduje; -1, kdyz neni
     */
    public static int getFormIdForVO(Doklad doklad) {
        // Hibernate.getClass gives the entity class even for a proxy, so the class name comparison
        // matches.
        String voClassName = Hibernate.getClass(doklad).getName();
        int result = -1;
        for (EvidenceTypeMapping mapping : EvidenceTypeMapping.getMappings().values()) {
            WSFormInfo info = WSFormInfoSettings.getFormInfo(mapping.getMasterFormId());
            if (voClassName.equals(info.getVoClassName()) && eq(doklad.getModul(), info.getModul())
                    && (result == -1 || info.getId() < result)) {
                result = info.getId();
            }
        }
        return result;
    }

    /**
     * Formular tabulky formularu s value objektem tridy a modulem, ktery je cislem nejblize
     * formulari {@code nearFormId}.
     *
     * @return cislo formulare; -1, kdyz takovy formular neni
     */
    public static int findFormId(String voClassName, String modul, int nearFormId) {
        int result = -1;
        for (WSFormInfo info : allForms()) {
            if (voClassName.equals(info.getVoClassName()) && eq(modul, info.getModul())
                    && (result == -1 || Math.abs(info.getId() - nearFormId) < Math.abs(result - nearFormId))) {
                result = info.getId();
            }
        }
        return result;
    }

    private static List<WSFormInfo> allForms() {
        // The list is built once and published through the volatile field. Callers arriving at the
        // same time may each build it, and all get equal lists.
        if (allForms == null) {
            List<WSFormInfo> forms = new ArrayList<>();
            for (int id = 1; id <= MAX_FORM_ID; id++) {
                WSFormInfo info = WSFormInfoSettings.getFormInfo(id);
                // Ids without a form or without a value object class are left out.
                if (info != null && info.getVoClassName() != null) {
                    forms.add(info);
                }
            }
            allForms = forms;
        }
        return allForms;
    }

    private static boolean eq(String a, String b) {
        // Two nulls count as equal.
        return a == null ? b == null : a.equals(b);
    }
}

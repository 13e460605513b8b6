/*
 * Builds an overdue-documents report from invoice documents read through the form 30054 logic
 * rather than from data of its own. The document condition is built lazily: module codes, not
 * cancelled, a juhSum other than zero, and a due date before the calculation day. It is then
 * combined with the secondary filters and any caller filter. Each matching document becomes a
 * PoSplatnosti row carrying its whole days past due and the six day limits. Because the condition
 * is cached, rebuildParameters must be called after changing the calculation day or the modules.
 * The limits, by contrast, are read each time rows are built.
 */
package cz.talretro.service.vyk.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.vo.dok.DokladAbstract;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.vyk.PoSplatnosti;

/**
 * Business logika prehledu dokladu po splatnosti: neuhrazene a nestornovane doklady vybranych
 * modulu, jejichz splatnost minula pred dnem vypoctu, s castkami rozdelenymi do sedmi rozmezi
 * podle poctu dnu po splatnosti (meze jsou kriteria 1 az 6).
 */
public class PoSplatnostiBLImpl extends UctoBLImpl<PoSplatnosti> {

    public static final int KRITERIUM_1_DEFAULT_DAYS = 15;
    public static final int KRITERIUM_2_DEFAULT_DAYS = 30;
    public static final int KRITERIUM_3_DEFAULT_DAYS = 60;
    public static final int KRITERIUM_4_DEFAULT_DAYS = 90;
    public static final int KRITERIUM_5_DEFAULT_DAYS = 180;
    public static final int KRITERIUM_6_DEFAULT_DAYS = 365;

    /** Formular fakturacnich dokladu vsech modulu. */
    private static final int FORM_DOKL_FAK = 30054;
    /**
     * Prefix on the codes returned by getAktivniModuly. rebuildParameters strips it again, so
     * module codes may be given either with or without it.
     */
    private static final String PREFIX = "modulUcetni.";
    /** Moduly dokladu se splatnosti a hlavni formular kazdeho z nich. */
    private static final String[] MODULY = {"FAV", "PHL", "FAP", "ZAV"};
    /**
     * Indexed in parallel with MODULY: the read privilege for FORMY[i] decides whether MODULY[i]
     * is offered.
     */
    private static final int[] FORMY = {8002, 8102, 11002, 11102};

    private Calendar datVypocet = WSCalendarUtil.getActualCalendar();
    /**
     * Null means every module the user may read, as returned by getAktivniModuly at the time the
     * condition is rebuilt.
     */
    private String[] moduly;
    /**
     * Upper day limits of the first six ranges. The setters overwrite single entries without
     * checking them; validaceRozmezi is a separate call.
     */
    private final int[] kriteria = {KRITERIUM_1_DEFAULT_DAYS, KRITERIUM_2_DEFAULT_DAYS, KRITERIUM_3_DEFAULT_DAYS,
            KRITERIUM_4_DEFAULT_DAYS, KRITERIUM_5_DEFAULT_DAYS, KRITERIUM_6_DEFAULT_DAYS};
    private WSFilter dokladyFilter;

    public PoSplatnostiBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    public void setDatVypocet(Calendar datVypocet) {
        this.datVypocet = datVypocet;
    }

    public void setModuly(String[] moduly) {
        this.moduly = moduly;
    }

    public void setKriterium1(int dny) {
        kriteria[0] = dny;
    }

    public void setKriterium2(int dny) {
        kriteria[1] = dny;
    }

    public void setKriterium3(int dny) {
        kriteria[2] = dny;
    }

    public void setKriterium4(int dny) {
        kriteria[3] = dny;
    }

    public void setKriterium5(int dny) {
        kriteria[4] = dny;
    }

    public void setKriterium6(int dny) {
        kriteria[5] = dny;
    }

    /**
     * @return moduly dokladu se splatnosti, ke kterym ma uzivatel pravo cteni, jako
     *         {@code modulUcetni.<kod>}
     */
    public List<String> getAktivniModuly() {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < MODULY.length; i++) {
            if (getProject().hasReadPrivilege(FORMY[i])) {
                result.add(PREFIX + MODULY[i]);
            }
        }
        return result;
    }

    /**
     * Meze rozmezi musi byt kladne a ostre rostouci.
     */
    public void validaceRozmezi(int... meze) throws WSBusinessException {
        for (int i = 0; i < meze.length; i++) {
            // Each limit must be above zero and above the one before it. For example, 15, 30, 30
            // fails at the third range, and the message reports that range's 1-based number.
            if (meze[i] <= 0 || (i > 0 && meze[i] <= meze[i - 1])) {
                throw new WSBusinessException(getMessage("poSplatnostiRozmeziChyba",
                        "Rozmezí dnů po splatnosti musí být kladná a vzestupná (rozmezí %p).", i + 1));
            }
        }
    }

    /**
     * Sestavi podminku vyberu dokladu z aktualniho dne vypoctu a modulu.
     */
    public void rebuildParameters() {
        List<String> kody = new ArrayList<>();
        for (String m : moduly != null ? Arrays.asList(moduly) : getAktivniModuly()) {
            kody.add(m.startsWith(PREFIX) ? m.substring(PREFIX.length()) : m);
        }
        // Documents without a due date are excluded. The due date must be strictly before
        // datVypocet, so a document due on the calculation instant itself is not listed.
        dokladyFilter = WSFilters.and(WSFilters.in("modul", kody), WSFilters.eq("storno", false),
                new WSFilters.NotFilter(WSFilters.eq("juhSum", 0d)), WSFilters.isNotNull("datSplat"),
                new WSFilters.NotFilter(WSFilters.ge("datSplat", datVypocet)));
    }

    @Override
    public PoSplatnosti findByPk(int id) throws WSDaoException {
        List<PoSplatnosti> rows = radky(WSFilters.eq("id", id), 0, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public List<PoSplatnosti> readTO(WSFilter filter) throws WSDaoException {
        return radky(filter, 0, -1);
    }

    @Override
    public List<PoSplatnosti> readAll() throws WSDaoException {
        return radky(null, 0, -1);
    }

    @Override
    public List<PoSplatnosti> readPage(int from, int count) throws WSDaoException {
        return radky(null, from, count);
    }

    @Override
    public int readRowCount() throws WSDaoException {
        // Counts through the document logic with the same condition as radky, without building any
        // rows.
        return doklady().readRowCount(podminka(null));
    }

    @Override
    public int readRowCount(WSFilter filter) throws WSDaoException {
        return doklady().readRowCount(podminka(filter));
    }

    private List<PoSplatnosti> radky(WSFilter filter, int from, int count) throws WSDaoException {
        return radky(doklady().readTO(podminka(filter)), from, count, datVypocet, kriteria);
    }

    /**
     * Radky prehledu ze stranky dokladu; pocet dnu po splatnosti ke dni {@code den}.
     */
    static List<PoSplatnosti> radky(List<DokladAbstract> doklady, int from, int count, Calendar den, int[] hranice) {
        // A negative count means to the end of the list. A start past the end is clamped, giving
        // an empty page. For example, 10 documents with from 8 and count 5 yield documents 8 and
        // 9, while from 12 yields none. Paging happens in memory, after every matching document
        // has been read.
        int to = count < 0 ? doklady.size() : Math.min(doklady.size(), from + count);
        List<PoSplatnosti> result = new ArrayList<>();
        for (DokladAbstract d : doklady.subList(Math.min(from, to), to)) {
            DoklFak fak = (DoklFak) d;
            // Whole days are counted by truncating the millisecond difference. A document due 36
            // hours before den therefore counts as 1 day, and one due 20 hours before counts as 0.
            long dnu = TimeUnit.MILLISECONDS.toDays(den.getTimeInMillis() - fak.getDatSplat().getTimeInMillis());
            result.add(new PoSplatnosti(fak, (int) dnu, hranice));
        }
        return result;
    }

    private WSFilter podminka(WSFilter filter) {
        // The condition is built on first use only. Later changes to datVypocet or moduly take
        // effect only after an explicit rebuildParameters.
        if (dokladyFilter == null) {
            rebuildParameters();
        }
        return WSFilters.andSkipNulls(dokladyFilter, getSecondaryFilters(), filter);
    }

    private DokladBLImpl doklady() {
        return (DokladBLImpl) getVoBL(FORM_DOKL_FAK);
    }
}

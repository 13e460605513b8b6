/*
 * Reads monthly account turnovers through filters built from the stored options and folds them
 * into one balance row per account, optionally split by centre and activity. addParametry adds an
 * account restriction that depends on the form: forms below 24006 get none, 24006 excludes the
 * accounts returned by readNaklVynosUcty, and 24007 and 24008 keep only those. getStavyUctu does
 * the folding and sorting. The other methods supply the months of a period and the parameters and
 * reports for printing.
 */
package cz.talretro.service.vyk.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.reports.impl.WSReportDescriptor;
import cz.talretro.reports.impl.WSReportImpl;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessRTException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.ucto.impl.UcetBLImpl;
import cz.talretro.vo.nast.UcetniObdobi;
import cz.talretro.vo.ucto.Cinnost;
import cz.talretro.vo.ucto.Mena;
import cz.talretro.vo.ucto.Stredisko;
import cz.talretro.vo.ucto.Ucet;
import cz.talretro.vo.vyk.StavUctu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Business logika stavu uctu (formulare 24005 az 24008): mesicni obraty uctu ucetniho obdobi,
 * slozene po uctech (volitelne i po strediscich a cinnostech) do pocatecniho stavu, obratu a
 * konecneho stavu. Rozvaha po uctech (24006) bere rozvahove ucty, vysledovka (24007) a vykaz
 * hospodareni (24008) nakladove a vynosove.
 */
public class StavyUctuBLImpl extends VykazBLImpl<StavUctu> {

    /**
     * Form ids that drive the account restriction in addParametry and the report check in
     * getReporty.
     */
    private static final int ROZVAHA = 24006;
    private static final int VYKAZ_HOSPODARENI = 24008;

    private UcetniObdobi obdobi;
    private Ucet[] ucty;
    private Boolean danove;
    private Stredisko[] strediska;
    private Cinnost[] cinnosti;
    private Mena[] meny;
    private boolean groupByStredisko;
    private boolean groupByCinnost;

    public StavyUctuBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    public void setObdobi(UcetniObdobi obdobi) {
        this.obdobi = obdobi;
    }

    public void setFiltrUcty(String filtr, Ucet[] ucty) {
        this.ucty = vyberUcty(filtr, ucty, null);
    }

    /**
     * @param danove jen danove ucty (nakladove a vynosove), jinak vsechny
     */
    public void setFiltrUctyDanove(boolean danove) {
        // False stores null, not FALSE, so unticking removes the restriction rather than selecting
        // other accounts.
        this.danove = danove ? Boolean.TRUE : null;
    }

    public void setFiltrStrediska(Stredisko[] strediska) {
        this.strediska = strediska;
    }

    public void setFiltrCinnosti(Cinnost[] cinnosti) {
        this.cinnosti = cinnosti;
    }

    public void setFiltrMeny(Mena[] meny) {
        this.meny = meny;
    }

    public void setGroupByStredisko(boolean groupByStredisko) {
        this.groupByStredisko = groupByStredisko;
    }

    public void setGroupByCinnost(boolean groupByCinnost) {
        this.groupByCinnost = groupByCinnost;
    }

    /**
     * A null period adds no period filter, so turnovers of every period are read.
     */
    @Override
    protected void addParametry(List<WSFilter> f) {
        if (obdobi != null) {
            f.add(WSFilters.eq("ucetniObdobi.id", obdobi.getId()));
        }
        // Account, centre, activity and currency selections go through in; the account-type
        // restriction below is added as a separate filter on the same field, so both must hold.
        f.add(in("ucet", ucty));
        f.add(in("stredisko", strediska));
        f.add(in("cinnost", cinnosti));
        f.add(in("mena", meny));
        int formId = getFormInfo().getId();
        // The danove flag takes precedence: on form 24006 with danove set, those accounts are
        // included, not excluded.
        if (Boolean.TRUE.equals(danove) || formId > ROZVAHA) {
            f.add(in("ucet", naklVynos()));
        } else if (formId == ROZVAHA) {
            f.add(new WSFilters.NotFilter(in("ucet", naklVynos())));
        }
    }

    /**
     * Reads the accounts through the BL of form 2001; the DAO exception is wrapped unchecked
     * because addParametry cannot declare it.
     */
    private Ucet[] naklVynos() {
        try {
            return ((UcetBLImpl) getVoBL(2001)).readNaklVynosUcty(false).toArray(new Ucet[0]);
        } catch (WSDaoException e) {
            throw new WSBusinessRTException(e);
        }
    }

    /**
     * @return stavy uctu slozene z obratu vybranych parametry, serazene podle uctu
     */
    public List<StavUctu> getStavyUctu() throws WSDaoException {
        // The key is the account id plus the centre and activity ids, each null when that split is
        // off, so all turnovers of one account then merge into one row. Every turnover must have
        // an account.
        Map<List<Object>, StavUctu> stavy = new LinkedHashMap<>();
        for (StavUctu obrat : readTO(getAllFilters())) {
            Stredisko stredisko = groupByStredisko ? obrat.getStredisko() : null;
            Cinnost cinnost = groupByCinnost ? obrat.getCinnost() : null;
            List<Object> klic = Arrays.asList(obrat.getUcet().getId(), stredisko == null ? null : stredisko.getId(),
                    cinnost == null ? null : cinnost.getId());
            // StavUctu.soucet creates the empty total the first time a key is seen, and pricti
            // adds each turnover into it.
            stavy.computeIfAbsent(klic, k -> StavUctu.soucet(obrat.getUcet(), stredisko, cinnost)).pricti(obrat);
        }
        List<StavUctu> result = new ArrayList<>(stavy.values());
        // Sorted by account code as text, with a null code compared as the word null; the sort is
        // stable, so rows of one account split by centre keep their read order.
        result.sort((a, b) -> String.valueOf(a.getUcet().getKod()).compareTo(String.valueOf(b.getUcet().getKod())));
        return result;
    }

    /**
     * @return mesice obdobi ve tvaru {@code M/rrrr} (jako parametr mesicRok)
     */
    public List<String> getMesiceUcetnihoObdobi(UcetniObdobi uo) {
        List<String> mesice = new ArrayList<>();
        if (uo == null) {
            return mesice;
        }
        Calendar mesic = zacatekDne(uo.getPlatiOdData());
        // Starting from day 1 keeps the monthly steps from being clamped: a start on 31 January
        // would step to 29 February and then stay on the 29th.
        mesic.set(Calendar.DAY_OF_MONTH, 1);
        // A period from 15 March 2024 to 28 February 2025 yields 3/2024 through 2/2025, twelve
        // entries; one is added to the month because Calendar months start at zero.
        while (!mesic.after(uo.getPlatiDoData())) {
            mesice.add((mesic.get(Calendar.MONTH) + 1) + "/" + mesic.get(Calendar.YEAR));
            mesic.add(Calendar.MONTH, 1);
        }
        return mesice;
    }

    /**
     * @return tiskove sestavy vykazu hospodareni
     * @throws UnsupportedOperationException u ostatnich formularu, ktere maji sestavy evidence
     */
    public List<WSReportDescriptor> getReporty() {
        // Only form 24008 offers print reports here; every other form throws.
        if (getFormInfo().getId() != VYKAZ_HOSPODARENI) {
            throw new UnsupportedOperationException();
        }
        return new WSReportImpl().getReportsForForm(getFormInfo(), getProject());
    }

    /**
     * Preda sestave mesic vykazu a mesice obdobi.
     */
    public void setReportParams(String mesic, List<String> mesice, WSReportImpl reportBl) {
        reportBl.getParameters().put("mesic", mesic);
        reportBl.getParameters().put("mesice", mesice);
        // The period code is passed only when a period is set.
        if (obdobi != null) {
            reportBl.getParameters().put("ucetniObdobi", obdobi.getKod());
        }
    }
}

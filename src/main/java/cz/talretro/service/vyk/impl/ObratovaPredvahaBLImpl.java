/*
 * Restricts monthly account turnovers by accounting period, by a run of consecutive months ending
 * at a chosen month, and by cost centres, currencies and accounts. Callers set these through the
 * setters, which only store values. addParametry later turns the stored fields into conditions, so
 * settings stay in force across reads until changed. An unset period adds no period condition, and
 * a month count of zero adds no month condition.
 */
package cz.talretro.service.vyk.impl;

import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.vo.nast.UcetniObdobi;
import cz.talretro.vo.ucto.Mena;
import cz.talretro.vo.ucto.Stredisko;
import cz.talretro.vo.ucto.Ucet;
import cz.talretro.vo.vyk.ObratovaPredvaha;

import java.util.ArrayList;
import java.util.List;

/**
 * Business logika obratove predvahy a hlavni knihy (formulare 24003, 24004): mesicni obraty uctu
 * ucetniho obdobi, omezene obdobim obratu (pocet mesicu koncici zadanym mesicem), ucty, strediska
 * a menami.
 */
public class ObratovaPredvahaBLImpl extends VykazBLImpl<ObratovaPredvaha> {

    private UcetniObdobi obdobi;
    /**
     * The end year and month are read only when pocetMesicu is above zero. A zero or negative
     * count switches the month condition off entirely.
     */
    private int koncovyRok, koncovyMesic, pocetMesicu;
    private Stredisko[] strediska;
    private Mena[] meny;
    private Ucet[] ucty;

    public ObratovaPredvahaBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    public void setFiltrObdobi(UcetniObdobi obdobi) {
        this.obdobi = obdobi;
    }

    /**
     * @param pocetMesicu kolik mesicu obrat zahrnuje, vcetne koncoveho
     */
    public void setObdobiObratu(int koncovyRok, int koncovyMesic, int pocetMesicu) {
        this.koncovyRok = koncovyRok;
        this.koncovyMesic = koncovyMesic;
        this.pocetMesicu = pocetMesicu;
    }

    public void setFiltrStrediska(Stredisko[] strediska) {
        this.strediska = strediska;
    }

    public void setFiltrMeny(Mena[] meny) {
        this.meny = meny;
    }

    public void setFiltrUcty(String filtr, Ucet[] ucty) {
        this.ucty = vyberUcty(filtr, ucty, null);
    }

    @Override
    protected void addParametry(List<WSFilter> f) {
        if (obdobi != null) {
            f.add(WSFilters.eq("ucetniObdobi.id", obdobi.getId()));
        }
        if (pocetMesicu > 0) {
            List<WSFilter> mesice = new ArrayList<>();
            for (int i = 0; i < pocetMesicu; i++) {
                // Months are numbered continuously as year*12 + month-1 so that the run can cross
                // a year boundary. For example, end year 5, month 2 and 3 months give 61, 60 and
                // 59, which become 5/2, 5/1 and 4/12.
                int poradi = koncovyRok * 12 + koncovyMesic - 1 - i;
                mesice.add(WSFilters.and(WSFilters.eq("rok", poradi / 12), WSFilters.eq("mesic", poradi % 12 + 1)));
            }
            // The months are joined with or, so a row matches when its rok and mesic equal any
            // single month of the run.
            f.add(WSFilters.or(mesice.toArray(new WSFilter[0])));
        }
        f.add(in("stredisko", strediska));
        f.add(in("mena", meny));
        f.add(in("ucet", ucty));
    }
}

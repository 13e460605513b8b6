package cz.talretro.service.vyk.impl;

import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.WSViewBLImpl;
import cz.talretro.vo.ucto.Cinnost;
import cz.talretro.vo.ucto.Stredisko;
import cz.talretro.vo.ucto.Ucet;
import cz.talretro.vo.ucto.Zakazka;
import cz.talretro.vo.vyk.AnalyzaZakazky;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Business logika analyzy zakazky (formular 24022): pohyby na uctech zakazek omezene filtry; po
 * nastaveni filtru je {@link #rebuildParameters()} prevede na filtry vypisu.
 */
public class AnalyzaZakazkyBLImpl extends WSViewBLImpl<AnalyzaZakazky> {

    private Calendar uctovaniOd;
    private Calendar uctovaniDo;
    private Stredisko[] strediska;
    private Zakazka[] zakazky;
    private Cinnost[] cinnosti;
    private Ucet ucetOd;
    private Ucet ucetDo;
    private Ucet[] ucty;

    public AnalyzaZakazkyBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo, -1, null);
    }

    public void setFiltrDatumUctovani(Calendar od, Calendar doDne) {
        this.uctovaniOd = od;
        this.uctovaniDo = doDne;
    }

    public void setFiltrStrediska(Stredisko[] strediska) {
        this.strediska = strediska;
    }

    public void setFiltrZakazky(Zakazka[] zakazky) {
        this.zakazky = zakazky;
    }

    public void setFiltrCinnosti(Cinnost[] cinnosti) {
        this.cinnosti = cinnosti;
    }

    /**
     * @param od ucty s kodem od (null = bez omezeni)
     * @param doUcet ucty s kodem do (null = bez omezeni)
     * @param ucty jen tyto ucty (null nebo prazdne = vsechny)
     */
    public void setFiltrUcty(Ucet od, Ucet doUcet, Ucet[] ucty) {
        this.ucetOd = od;
        this.ucetDo = doUcet;
        this.ucty = ucty;
    }

    /**
     * Nahradi vedlejsi filtry vypisu filtry podle nastavenych omezeni.
     */
    public void rebuildParameters() {
        // Each restriction adds either a filter or null; nulls are dropped below, so a restriction
        // left unset does not limit the listing.
        List<WSFilter> filtry = new ArrayList<>();
        filtry.add(uctovaniOd != null ? WSFilters.ge("datUcto", uctovaniOd) : null);
        filtry.add(uctovaniDo != null ? WSFilters.le("datUcto", uctovaniDo) : null);
        // The account range compares account codes, and each end is independent, so either end can
        // stay open.
        filtry.add(ucetOd != null ? WSFilters.ge("ucet.kod", ucetOd.getKod()) : null);
        filtry.add(ucetDo != null ? WSFilters.le("ucet.kod", ucetDo.getKod()) : null);
        filtry.add(in("ucet", ucty));
        filtry.add(in("stredisko", strediska));
        filtry.add(in("zakazka", zakazky));
        filtry.add(in("cinnost", cinnosti));
        // With no restriction set, an empty list goes to setSecondaryFilters.
        filtry.removeIf(f -> f == null);
        setSecondaryFilters(filtry);
    }

    /**
     * A null or empty array gives no filter instead of an empty IN, so choosing nothing means all
     * values, not no rows.
     */
    private static WSFilter in(String property, Object[] values) {
        return values == null || values.length == 0 ? null : WSFilters.in(property, Arrays.asList(values));
    }
}

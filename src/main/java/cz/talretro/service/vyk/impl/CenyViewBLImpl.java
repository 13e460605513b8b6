package cz.talretro.service.vyk.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.WSViewBLImpl;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.cen.CenHlad;
import cz.talretro.vo.cen.Cenik;
import cz.talretro.vo.cen.SkupCen;
import cz.talretro.vo.ucto.Kurz;
import cz.talretro.vo.vyk.AllCenyView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Business logika prehledu cen (formular 24051): ceny polozek ceniku, pro firmu nebo cenikovou
 * skupinu jen polozek jejich cenovych hladin. Datum, mena a stredisko jsou parametry prehledu.
 */
public class CenyViewBLImpl extends WSViewBLImpl<AllCenyView> {

    /** Cenove hladiny firmy nebo skupiny; null = ceny vsech polozek. */
    private Collection<CenHlad> cenHladiny;
    private Calendar datumCeniku;
    private String mena;
    private String stredisko;

    public CenyViewBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo, 6003, "cenik");
    }

    public void setCenikForFirma(Adresar firma) {
        // The firm's collection is stored as returned; if it is null, the listing stays
        // unrestricted.
        cenHladiny = firma.getCenHladiny();
    }

    public void setCenikForSkupCen(SkupCen skupCen) {
        // A group without a price level gets an empty list, not null, so the filter still applies
        // and no real price list matches.
        cenHladiny = skupCen.getCenHlad() != null ? List.of(skupCen.getCenHlad()) : List.of();
    }

    public void setDatumCeniku(Calendar datumCeniku) {
        this.datumCeniku = datumCeniku;
    }

    public void setMena(String mena) {
        this.mena = mena;
    }

    public void setStredisko(String stredisko) {
        this.stredisko = stredisko;
    }

    /**
     * Omezi vypis na polozky ceniku cenovych hladin firmy nebo skupiny.
     */
    public void rebuildParameters() {
        List<WSFilter> filtry = new ArrayList<>();
        if (cenHladiny != null) {
            // A set, because one price list can belong to several levels; insertion order is kept.
            Set<Integer> ids = new LinkedHashSet<>();
            // -1 keeps the IN list non-empty when the levels have no price lists, so the filter
            // still restricts instead of becoming an empty IN.
            ids.add(-1);
            for (CenHlad hladina : cenHladiny) {
                for (Cenik cenik : hladina.getCeniky()) {
                    ids.add(cenik.getId());
                }
            }
            filtry.add(WSFilters.in("cenik.id", ids));
        }
        setSecondaryFilters(filtry);
    }

    /**
     * @param datum den cen (null = den prehledu); ceny v cizi mene prehledu se prepoctou kurzem
     *            meny platnym ten den
     * @return ceny vsech polozek ceniku (bez omezeni firmou ci skupinou), strana od {@code offset}
     *         nejvyse {@code limit} radku; null = bez strankovani
     * @throws WSDaoException cizi mena nema ke dni kurz
     */
    public List<AllCenyView> readAllCeny(Calendar datum, WSFilter filtr, Integer offset, Integer limit) throws WSDaoException {
        List<AllCenyView> all = readTO(filtr);
        // Offsets are clamped to the row count, so an offset past the end gives an empty page; 10
        // rows, offset 8, limit 5 gives rows 8 and 9.
        int od = Math.min(offset != null ? offset : 0, all.size());
        // Copied into a new list so the returned page does not keep the full result behind a
        // subList view.
        List<AllCenyView> strana = new ArrayList<>(all.subList(od, limit != null ? Math.min(od + limit, all.size()) : all.size()));
        // Day of the rate: the argument first, then the listing date, then today.
        Calendar den = datum != null ? datum : datumCeniku != null ? datumCeniku : Calendar.getInstance();
        if (mena != null && ((UctoProject) getProject()).isCiziMena(mena)) {
            // Newest rate valid on or before the day: descending order with one result.
            List<Kurz> kurzy = session().createQuery("select k from " + Kurz.class.getName() + " k where k.mena.kod = :mena"
                    + " and k.platiOdData <= :den order by k.platiOdData desc", Kurz.class).setParameter("mena", mena)
                    .setParameter("den", den).setMaxResults(1).getResultList();
            if (kurzy.isEmpty()) {
                throw new WSDaoException(getMessage("menaBezKurzu", "Měna %p nemá ke dni %p kurz.", mena,
                        String.format("%1$td.%1$tm.%1$tY", den)));
            }
            // Every row on the page is converted with the same factor, taken from the one rate
            // found.
            for (AllCenyView cena : strana) {
                cena.prepocti(BigDecimal.valueOf(kurzy.get(0).getKurzMnozstvi() / kurzy.get(0).getKurz()));
            }
        }
        return strana;
    }

    public int countAllCeny(Calendar datum, WSFilter filtr) throws WSDaoException {
        // Uses the same read as readAllCeny, so the count matches the rows that paging slices.
        return readTO(filtr).size();
    }
}

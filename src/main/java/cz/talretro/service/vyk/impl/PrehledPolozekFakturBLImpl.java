/*
 * Builds the item list for the purchase and sales analysis and, when a first grouping is set, sums
 * the items into groups in memory. The setters only store options. The filter options reach the
 * query only when rebuildParameters turns them into secondary filters. The grouping options and
 * mesicniSumace are read directly by readAll. readPage and readRowCount both go through readAll,
 * so paging and counting see the grouped rows, not the raw items.
 */
package cz.talretro.service.vyk.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.WSViewBLImpl;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.cen.Cenik;
import cz.talretro.vo.ucto.Stredisko;
import cz.talretro.vo.vyk.PrehledPolozekFaktur;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Business logika analyzy nakupu a prodeje (formulare 24020 a 24021): polozky prijatych nebo
 * vydanych faktur secte po skupinach (firma, cenik, stredisko), volitelne i po mesicich.
 */
public class PrehledPolozekFakturBLImpl extends WSViewBLImpl<PrehledPolozekFaktur> {

    /** Polozka, podle ktere analyza seskupuje. */
    public enum GroupItem {
        /**
         * Each constant carries the code that setGroupItem1ByCode and setGroupItem2ByCode accept.
         */
        ADRESAR("adresar"), CENIK("cenik"), STREDISKO("stredisko");

        private final String kod;

        GroupItem(String kod) {
            this.kod = kod;
        }
    }

    /**
     * Selects the value of the typPohybuK filter in rebuildParameters.
     */
    private boolean analyzaProdeje;
    /**
     * First grouping; while null, readAll returns the items ungrouped.
     */
    private GroupItem groupItem1;
    /**
     * Second grouping; it only adds a part to the group key, so it has no effect while groupItem1
     * is null.
     */
    private GroupItem groupItem2;
    /**
     * Accounting period bounds; a null bound adds no filter, and items without an accounting date
     * are checked by their issue date instead.
     */
    private Calendar uctoOd;
    private Calendar uctoDo;
    /**
     * Issue date bounds, filtered independently of the accounting bounds, so both pairs can narrow
     * the same query.
     */
    private Calendar vystOd;
    private Calendar vystDo;
    /**
     * When false, rebuildParameters requires a non-null cenik, which drops items without a price
     * list.
     */
    private boolean pocitatNekatalogove;
    private boolean vyloucitNeucetni;
    /**
     * Adds the item's month to the group key, so each group is split per month.
     */
    private boolean mesicniSumace;
    private Stredisko[] strediska;
    private Adresar firma;
    private Cenik cenik;

    public PrehledPolozekFakturBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo, -1, null);
    }

    public void setAnalyzaProdeje(boolean analyzaProdeje) {
        this.analyzaProdeje = analyzaProdeje;
    }

    public void setGroupItem1ByCode(String kod, boolean prodej) throws WSBusinessException {
        groupItem1 = groupItem(kod);
    }

    public void setGroupItem2ByCode(String kod, boolean prodej) throws WSBusinessException {
        groupItem2 = groupItem(kod);
    }

    /**
     * Linear match against each constant's code; an unknown or null code throws, so the target
     * field keeps its previous value.
     */
    private GroupItem groupItem(String kod) throws WSBusinessException {
        for (GroupItem item : GroupItem.values()) {
            if (item.kod.equals(kod)) {
                return item;
            }
        }
        throw new WSBusinessException(getMessage("analyzaNeznameSeskupeni", "Neznámé seskupení analýzy: %p.", kod));
    }

    public GroupItem getGroupItem1() {
        return groupItem1;
    }

    public GroupItem getGroupItem2() {
        return groupItem2;
    }

    public void setFiltrDatumUcto(Calendar od, Calendar doDne) {
        uctoOd = od;
        uctoDo = doDne;
    }

    public void setFiltrDatumVystaveni(Calendar od, Calendar doDne) {
        vystOd = od;
        vystDo = doDne;
    }

    /**
     * Polozky bez ceniku lze pocitat, jen kdyz se neseskupuje podle ceniku.
     */
    public boolean isPocitatNekatalogoveEnabled(GroupItem item1, GroupItem item2) {
        // Returns false as soon as either grouping is CENIK; with ADRESAR and STREDISKO it returns
        // true. It only reports this and does not change pocitatNekatalogove.
        return item1 != GroupItem.CENIK && item2 != GroupItem.CENIK;
    }

    public void setPocitatNekatalogove(boolean pocitatNekatalogove) {
        this.pocitatNekatalogove = pocitatNekatalogove;
    }

    public void setVyloucitNeucetni(boolean vyloucitNeucetni) {
        this.vyloucitNeucetni = vyloucitNeucetni;
    }

    public void setActivateMesicniSumace(boolean mesicniSumace) {
        this.mesicniSumace = mesicniSumace;
    }

    public void setFiltrStrediska(Stredisko[] strediska) {
        this.strediska = strediska;
    }

    public void setFirma(Adresar firma) {
        this.firma = firma;
    }

    public void setCenik(Cenik cenik) {
        this.cenik = cenik;
    }

    /**
     * Nahradi vedlejsi filtry vypisu filtry podle nastaveni analyzy: vydane (prodej) nebo prijate
     * (nakup) faktury bez storen, obdobi (ucetni podle data zauctovani, bez nej podle data
     * vystaveni), strediska, firma a cenik.
     */
    public void rebuildParameters() {
        // Each option adds either a filter or null; the nulls are stripped at the end, so only
        // active filters are passed on.
        List<WSFilter> f = new ArrayList<>();
        f.add(WSFilters.eq("typPohybuK", analyzaProdeje ? "typPohybu.prijem" : "typPohybu.vydej"));
        f.add(WSFilters.eq("storno", false));
        // Lower accounting bound: an item passes if its datUcto is on or after uctoOd, or, having
        // no datUcto, if its datVyst is; with uctoOd on 1 March, an unposted invoice issued on 5
        // March is kept.
        f.add(uctoOd != null ? WSFilters.or(WSFilters.ge("datUcto", uctoOd),
                WSFilters.and(WSFilters.isNull("datUcto"), WSFilters.ge("datVyst", uctoOd))) : null);
        f.add(uctoDo != null ? WSFilters.or(WSFilters.le("datUcto", uctoDo),
                WSFilters.and(WSFilters.isNull("datUcto"), WSFilters.le("datVyst", uctoDo))) : null);
        f.add(vystOd != null ? WSFilters.ge("datVyst", vystOd) : null);
        f.add(vystDo != null ? WSFilters.le("datVyst", vystDo) : null);
        f.add(vyloucitNeucetni ? WSFilters.eq("ucetni", true) : null);
        // The check is inverted: the filter is added when items without a price list are not to be
        // counted.
        f.add(pocitatNekatalogove ? null : WSFilters.isNotNull("cenik"));
        // An empty array is treated like null, so no empty IN list is ever built.
        f.add(strediska != null && strediska.length > 0 ? WSFilters.in("stredisko", Arrays.asList(strediska)) : null);
        f.add(firma != null ? WSFilters.eq("firma", firma) : null);
        f.add(cenik != null ? WSFilters.eq("cenik", cenik) : null);
        f.removeIf(x -> x == null);
        setSecondaryFilters(f);
    }

    /**
     * @return soucty polozek po skupinach (a mesicich), v poradi prvniho vyskytu; bez seskupeni
     *         polozky samotne
     */
    @Override
    public List<PrehledPolozekFaktur> readAll() throws WSDaoException {
        // Without a first grouping, the items come back exactly as the parent reads them.
        if (groupItem1 == null) {
            return super.readAll();
        }
        // Insertion-ordered, so the groups appear in the order in which their first item was read.
        Map<List<Object>, PrehledPolozekFaktur> skupiny = new LinkedHashMap<>();
        for (PrehledPolozekFaktur pol : super.readAll()) {
            // A component that is not grouped on stays null, so it takes no part in the key and is
            // passed as null to the group row.
            Adresar f = skupina(GroupItem.ADRESAR) ? pol.getFirma() : null;
            Cenik c = skupina(GroupItem.CENIK) ? pol.getCenik() : null;
            Stredisko s = skupina(GroupItem.STREDISKO) ? pol.getStredisko() : null;
            String mesic = mesicniSumace ? pol.getMesic() : null;
            // Keys hold ids rather than objects, so two instances of the same record meet in one
            // group, and items with a null component share a null key part. Inside the factory the
            // size is the count before insertion, so groups are numbered from 1: items in groups
            // A, B, A give group 1 with two items summed and group 2 with one.
            skupiny.computeIfAbsent(Arrays.asList(id(f), id(c), id(s), mesic),
                    k -> new PrehledPolozekFaktur(skupiny.size() + 1, f, c, s, mesic)).pricti(pol);
        }
        return new ArrayList<>(skupiny.values());
    }

    /**
     * Pages over the grouped list, so the whole result is rebuilt on every call. The start is
     * clamped to the size and a negative count means up to the end: with 10 rows, from 8 and count
     * 5 return rows 8 and 9. The copy keeps the page independent of the full list.
     */
    @Override
    public List<PrehledPolozekFaktur> readPage(int from, int count) throws WSDaoException {
        List<PrehledPolozekFaktur> all = readAll();
        int od = Math.min(from, all.size());
        return new ArrayList<>(all.subList(od, count < 0 ? all.size() : Math.min(od + count, all.size())));
    }

    /**
     * Also rebuilds the full result, so a count followed by a page read does the work twice.
     */
    @Override
    public int readRowCount() throws WSDaoException {
        return readAll().size();
    }

    /**
     * True when either grouping selects the item.
     */
    private boolean skupina(GroupItem item) {
        return groupItem1 == item || groupItem2 == item;
    }

    /**
     * Id extraction for the group key that tolerates null.
     */
    private static Integer id(WSValueObject vo) {
        return vo == null ? null : vo.getId();
    }
}

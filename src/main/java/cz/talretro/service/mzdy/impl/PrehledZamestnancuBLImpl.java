package cz.talretro.service.mzdy.impl;

import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.WSValueObject;

/**
 * Business logika prehledu zamestnancu za obdobi mesicu roku (vlastnost {@code mesic} radku).
 */
public class PrehledZamestnancuBLImpl extends UctoBLImpl<WSValueObject> {

    private static final String MESIC = "mesic";

    /**
     * Kept only so getVoTitle can append the period title.
     */
    private FilterMesic filterMesice;

    public PrehledZamestnancuBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Omezi prehled na mesice filtru; {@code null} zrusi omezeni.
     */
    public void setFilterMesice(FilterMesic filterMesice) {
        this.filterMesice = filterMesice;
        // Inclusive range of 1-based months. For example, mesicOd 4 and mesicDo 6 keep April to
        // June. null clears the filter under the same key.
        putPropertyFilter(MESIC, filterMesice == null ? null
                : WSFilters.and(WSFilters.ge(MESIC, filterMesice.getMesicOd()), WSFilters.le(MESIC, filterMesice.getMesicDo())));
    }

    /**
     * Titulek prehledu doplneny o obdobi filtru.
     */
    @Override
    public String getVoTitle() {
        // Without a filter the title is unchanged; with one it becomes "<title> - <filter title>".
        return filterMesice == null ? super.getVoTitle() : super.getVoTitle() + " - " + filterMesice.getTitle();
    }

    /**
     * Obdobi prehledu: mesice {@code mesicOd} az {@code mesicDo} (1 = leden) s titulkem a cislem
     * napovedy.
     */
    public static final class FilterMesic {

        private final String title;
        private final int mesicOd;
        private final int mesicDo;
        private final int helpId;

        public FilterMesic(String title, int mesicOd, int mesicDo, int helpId) {
            this.title = title;
            this.mesicOd = mesicOd;
            this.mesicDo = mesicDo;
            this.helpId = helpId;
        }

        public String getTitle() {
            return title;
        }

        public int getMesicOd() {
            return mesicOd;
        }

        public int getMesicDo() {
            return mesicDo;
        }

        public int getHelpId() {
            return helpId;
        }
    }
}

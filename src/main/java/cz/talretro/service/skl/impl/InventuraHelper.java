/*
 * Builds the difference documents of an inventory. The first method keeps the counted items whose
 * counted quantity differs from the recorded one. The second method takes such a list and, in one
 * business task, creates at most one receipt for surpluses and one issue for shortages per
 * warehouse, with one line per item. Both methods use rozdil, which is counted minus recorded,
 * with a missing recorded quantity taken as zero.
 */
package cz.talretro.service.skl.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.dok.impl.DoklIntBLImpl;
import cz.talretro.service.dok.impl.PolDoklBLImpl;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.dok.DoklInt;
import cz.talretro.vo.dok.DokladAbstract;
import cz.talretro.vo.dok.PolDokl;
import cz.talretro.vo.dok.Rada;
import cz.talretro.vo.dok.TypDokl;
import cz.talretro.vo.skl.Inventura;
import cz.talretro.vo.skl.PolInventuraView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rozdilove doklady inventury: za kazdy sklad prijemka prebytku a vydejka manka.
 */
public class InventuraHelper {

    static final String MODUL_SKLAD = "SKL";
    static final String VYDEJ = "typPohybu.vydej";

    /**
     * @return napocitane polozky inventury, jejichz mnozstvi se lisi od evidovaneho stavu
     */
    public List<PolInventuraView> readPolozkyProGenerovaniRozdilovychDokladu(Inventura inventura, InventuraBLImpl inventuraBL)
            throws WSDaoException {
        List<PolInventuraView> rozdily = new ArrayList<>();
        // The query drops items that have no counted quantity, so rozdil never gets a null counted
        // value here.
        for (Object pol : inventuraBL.getVoBL(7027).readTO(WSFilters.and(WSFilters.eq("inventura", inventura),
                WSFilters.isNotNull("mnozMjReal")))) {
            PolInventuraView p = (PolInventuraView) pol;
            if (rozdil(p).signum() != 0) {
                rozdily.add(p);
            }
        }
        return rozdily;
    }

    /**
     * Zalozi rozdilove doklady typu {@code typDokl} k datu zahajeni inventury: prebytky prijme,
     * manka vyda, vse v jedne transakci. Doklad dostane dalsi cislo rady typu dokladu pro smer
     * pohybu, jinak rady skladu.
     */
    @SuppressWarnings("unchecked")
    public void generujRozdiloveDoklady(Inventura inventura, InventuraBLImpl inventuraBL, TypDokl typDokl,
            List<PolInventuraView> polozky) throws WSBusinessException {
        DoklIntBLImpl doklBL = (DoklIntBLImpl) inventuraBL.getVoBL(7004);
        PolDoklBLImpl<PolDokl> polBL = (PolDoklBLImpl<PolDokl>) inventuraBL.getVoBL(7005);
        WSValueObjectBLImpl<DokladAbstract>.VoAccessor acc = (WSValueObjectBLImpl<DokladAbstract>.VoAccessor) doklBL.createAccessor();
        inventuraBL.doBusinessTask(() -> {
            // Both maps are keyed by warehouse id plus direction, e.g. warehouse 3 with a surplus
            // gives "3typPohybu.prijem", so each warehouse and direction shares one document and
            // one line counter.
            Map<String, DoklInt> doklady = new LinkedHashMap<>();
            Map<String, Integer> poradi = new LinkedHashMap<>();
            for (PolInventuraView pol : polozky) {
                BigDecimal rozdil = rozdil(pol);
                Bsp sklad = pol.getSkladKarta().getSklad();
                // Counted 12 against recorded 10 gives +2 and a receipt, while counted 8 gives -2
                // and an issue. A zero difference would fall into the issue branch, which the
                // first method's filter keeps out.
                String pohyb = rozdil.signum() > 0 ? SkladKartaBLImpl.PRIJEM : VYDEJ;
                DoklInt doklad = doklady.get(sklad.getId() + pohyb);
                // The document is created, numbered from its preferred series and saved only for
                // the first item of its warehouse and direction. Later items reuse it from the
                // map.
                if (doklad == null) {
                    doklad = doklBL.newVoInstance();
                    acc.setValue(doklad, "modul", MODUL_SKLAD);
                    acc.setValue(doklad, "typDokl", typDokl);
                    acc.setValue(doklad, "typPohybuK", pohyb);
                    acc.setValue(doklad, "datVyst", inventura.getDatZahaj());
                    acc.setValue(doklad, "bsp", sklad);
                    Rada rada = doklBL.getPreferredRadu(sklad, typDokl, pohyb, null);
                    acc.setValue(doklad, "rada", rada);
                    acc.setValue(doklad, "kod", doklBL.pridelKod(rada));
                    doklBL.update(doklad);
                    doklady.put(sklad.getId() + pohyb, doklad);
                }
                PolDokl p = polBL.newVoInstance();
                p.setModul(MODUL_SKLAD);
                p.setDoklInt(doklad);
                p.setCisRad(poradi.merge(sklad.getId() + pohyb, 1, Integer::sum));
                p.setCenik(pol.getSkladKarta().getCenik());
                p.setSklad(sklad);
                // The line carries the absolute difference, and the document's movement type
                // carries the sign.
                p.setMnozMjSkl(rozdil.abs());
                polBL.update(p);
            }
            return null;
        });
    }

    /**
     * If the counted quantity is null, calling subtract on it throws a NullPointerException.
     */
    private static BigDecimal rozdil(PolInventuraView pol) {
        BigDecimal evid = pol.getMnozMjEvid() != null ? pol.getMnozMjEvid() : BigDecimal.ZERO;
        return pol.getMnozMjReal().subtract(evid);
    }
}

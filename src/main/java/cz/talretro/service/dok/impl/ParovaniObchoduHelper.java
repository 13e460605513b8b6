/*
 * Prepares unsaved trade documents from bulk order data, one document per supplier. Each order
 * entry's total quantity adds the base quantity to the package quantities. Negative totals are
 * rejected or skipped, and zero totals are skipped on request. Each kept entry becomes a numbered
 * item paired with a copy of its source items. A supplier left without items gets no document, and
 * the map keeps the order of dataObj.
 */
package cz.talretro.service.dok.impl;

import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValidationException;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.service.dok.impl.DokladCopyUtil.HromadnaObjInfo;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.util.WSMath;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.cen.Baleni;
import cz.talretro.vo.dok.DoklObch;
import cz.talretro.vo.dok.PolDokl;
import cz.talretro.vo.dok.PolObch;
import cz.talretro.vo.dok.TypDokl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Priprava novych obchodnich dokladu z podkladu hromadne objednavky: jeden doklad na dodavatele,
 * jedna polozka na podklad, sparovana se zdrojovymi polozkami podkladu.
 */
public class ParovaniObchoduHelper {

    private final DoklObchBLImpl bl;

    public ParovaniObchoduHelper(DoklObchBLImpl bl) {
        this.bl = bl;
    }

    /**
     * Pripravi (neulozene) doklady typu {@code typDokl} evidence {@code newBL}.
     *
     * @param vynechatNulove podklady s nulovym mnozstvim se vynechaji; dodavatel bez polozek doklad nedostane
     * @param validate zaporne mnozstvi je chyba (jinak se podklad vynecha)
     */
    public Map<DoklObch, ParovaniInfo> zpracujHromadneObpNew(TypDokl typDokl, DoklObchBLImpl newBL,
            Map<Adresar, List<HromadnaObjInfo>> dataObj, boolean vynechatNulove, boolean validate) throws WSBusinessException {
        Map<DoklObch, ParovaniInfo> result = new LinkedHashMap<>();
        PolDoklBLImpl<PolDokl> polBL = newBL.getPolDoklBL();
        // The accessors set item and document properties by name, so the value objects need no
        // concrete setters.
        WSValueObjectBLImpl<PolDokl>.VoAccessor p = polBL.new VoAccessor();
        WSValueObjectBLImpl<DoklObch>.VoAccessor d = newBL.new VoAccessor();
        for (Map.Entry<Adresar, List<HromadnaObjInfo>> e : dataObj.entrySet()) {
            ParovaniInfo info = new ParovaniInfo();
            for (HromadnaObjInfo obj : e.getValue()) {
                // For example, a base quantity of 2 plus 3 packages of 12 units gives 2 + 36 = 38.
                double mnozstvi = obj.getMnozstvi();
                if (obj.getMnozstviBal() != null) {
                    for (Map.Entry<Baleni, Double> bal : obj.getMnozstviBal().entrySet()) {
                        mnozstvi += bal.getKey().getPocetMj() * bal.getValue();
                    }
                }
                if (mnozstvi < 0 && validate) {
                    throw new WSValidationException("objednat", bl.getMessage("mnozstviZaporne",
                            "Množství zboží '%p' nesmí být záporné.", obj.getCenik() != null ? obj.getCenik().getKod() : ""));
                }
                // Without validate, a negative total is skipped silently. A zero total is skipped
                // only when vynechatNulove is set; otherwise it becomes an item with quantity 0.
                if (mnozstvi < 0 || mnozstvi == 0 && vynechatNulove) {
                    continue;
                }
                PolObch pol = (PolObch) polBL.newVoInstance();
                p.setValue(pol, "modul", newBL.getModulKey());
                // Item numbers count only the kept items, so skipped entries leave no gaps: 1, 2,
                // 3 and so on.
                p.setValue(pol, "cisRad", info.getPolozky().size() + 1);
                p.setValue(pol, "cenik", obj.getCenik());
                p.setValue(pol, "sklad", obj.getSklad());
                p.setValue(pol, "mnozMjSkl", WSMath.bd(mnozstvi));
                // The source items are copied into a new list, so the pairing does not share the
                // order entry's collection.
                info.getPolozky().put(pol, new ArrayList<>(obj.getZdrojPol()));
            }
            // A document is created only after its items exist, so empty suppliers never reach the
            // result.
            if (info.getPolozky().isEmpty()) {
                continue;
            }
            DoklObch dokl = newBL.newVoInstance();
            d.setValue(dokl, "modul", newBL.getModulKey());
            d.setValue(dokl, "typDokl", typDokl);
            d.setValue(dokl, "firma", e.getKey());
            d.setValue(dokl, "datVyst", WSCalendarUtil.getActualCalendar());
            // The issue series is preferred, then the receipt series; if both are null, the
            // document has no series.
            d.setValue(dokl, "rada", typDokl.getRadaVydej() != null ? typDokl.getRadaVydej() : typDokl.getRadaPrijem());
            result.put(dokl, info);
        }
        return result;
    }
}

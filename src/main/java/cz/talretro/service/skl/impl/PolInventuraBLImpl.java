package cz.talretro.service.skl.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.WSViewBLImpl;
import cz.talretro.vo.skl.Inventura;
import cz.talretro.vo.skl.PolInventuraView;

import java.math.BigDecimal;
import java.util.List;

import org.hibernate.type.StandardBasicTypes;

/**
 * Business logika polozek inventury (formular 7027): polozka je skladova karta v inventure s
 * napocitanym a evidovanym mnozstvim.
 */
public class PolInventuraBLImpl extends WSViewBLImpl<PolInventuraView> {

    public PolInventuraBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo, -1, null);
    }

    /**
     * Vlozi do inventury polozky skladovych karet, ktere v ni jeste nejsou.
     *
     * @param pocatecniMnozstvi napocitane mnozstvi novych polozek; null = nenapocitano
     * @return pocet vlozenych polozek
     */
    public int insertPolozky(Inventura inventura, List<Integer> idSkladKaret, Double pocatecniMnozstvi)
            throws WSBusinessException {
        // The insert-select skips cards already in the inventory and ids with no card row, so
        // repeating a call adds nothing twice. The return value is the number of rows actually
        // inserted.
        return doBusinessTask(() -> session().createNativeQuery("insert into spolinventury"
                + " (idinventura, idskladkarta, mnozmjreal) select :inv, k.idskladkarta, :mnoz from sskladkarta k"
                + " where k.idskladkarta in (:ids) and not exists (select 1 from spolinventury p"
                + " where p.idinventura = :inv and p.idskladkarta = k.idskladkarta)")
                .setParameter("inv", inventura.getId())
                .setParameter("mnoz", pocatecniMnozstvi != null ? BigDecimal.valueOf(pocatecniMnozstvi) : null,
                        StandardBasicTypes.BIG_DECIMAL)
                .setParameterList("ids", idSkladKaret).executeUpdate());
    }
}

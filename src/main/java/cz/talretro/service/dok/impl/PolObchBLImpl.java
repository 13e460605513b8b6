package cz.talretro.service.dok.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.vo.cen.Cenik;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.dok.PolObch;

import java.util.List;

/**
 * Business logika polozek obchodnich dokladu (nabidky, poptavky, objednavky).
 */
public class PolObchBLImpl extends PolDoklBLImpl<PolObch> {

    public PolObchBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return polozky k objednani nebo poptani ({@code objednat.objednat}, {@code objednat.poptat}),
     *         omezene na cenik a sklad, jsou-li zadany
     */
    public List<PolObch> findObjednatOrPoptat(Cenik cenik, Bsp sklad) throws WSDaoException {
        // Only the objednatK condition always applies; a null cenik or sklad yields null, and
        // andSkipNulls leaves that condition out.
        return readTO(WSFilters.andSkipNulls(WSFilters.in("objednatK", List.of("objednat.objednat", "objednat.poptat")),
                cenik != null ? WSFilters.eq("cenik", cenik) : null, sklad != null ? WSFilters.eq("sklad", sklad) : null));
    }
}

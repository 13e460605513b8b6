package cz.talretro.service.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.vo.WSLokCiselnik;

import java.util.List;

/**
 * Business logika hodnot lokalizovanych ciselniku (formular 100). Kod hodnoty ma tvar
 * {@code ciselnik.hodnota}, napr. {@code stavPriznaniDph.radne}.
 */
public class WSLokCiselnikBLImpl extends WSValueObjectBLImpl<WSLokCiselnik> {

    public WSLokCiselnikBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return hodnoty ciselniku {@code ciselnik}
     */
    public List<WSLokCiselnik> readCiselnikItems(String ciselnik) throws WSDaoException {
        // Only this filter, the modul condition and the current order apply; property and
        // secondary filters are not added.
        return readTO(WSFilters.eq("ciselnik", ciselnik));
    }

    /**
     * @return kody bez predpony ciselniku (vse do prvni tecky vcetne), napr. {@code radne}
     */
    public static String[] removeLokCisPrefix(String[] kody) {
        String[] result = new String[kody.length];
        for (int i = 0; i < kody.length; i++) {
            // A code without a dot gives indexOf -1 and substring(0), so it stays whole.
            // "stavPriznaniDph.radne" becomes "radne", and "radne" stays "radne".
            result[i] = kody[i].substring(kody[i].indexOf('.') + 1);
        }
        return result;
    }
}
